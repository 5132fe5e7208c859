package dk.zalbenex.taxi.status;

/**
 * An order: its booking reference, the order server it was sent to (null: the default one), its
 * name and date (seconds since the epoch).
 */
public class OrderObject {
	private final String bookref;
	private final String url;
	private final String name;
	private final long date;

	public OrderObject(String bookref, String url, String name, long date) {
		this.bookref = bookref;
		this.url = url;
		this.name = name;
		this.date = date;
	}

	public String getOrderBookref() {
		return bookref;
	}

	public String getOrderUrl() {
		return url;
	}

	public String getOrderName() {
		return name;
	}

	public String getDateFormatted(boolean withTime) {
		return StatusObject.formatDate(date, withTime);
	}
}
