package dk.zalbenex.taxi.status;

import java.text.DateFormat;
import java.util.Date;

/**
 * One stored status of an order. The type is the StatusState's value as text; it is null when the
 * order has no status yet.
 */
public class StatusObject {
	private final long date;
	private final String type;
	private final String data1;
	private final String data2;

	public StatusObject(long date, String type, String data1, String data2) {
		this.date = date;
		this.type = type;
		this.data1 = data1;
		this.data2 = data2;
	}

	// Seconds since the epoch
	public long getDate() {
		return date;
	}

	public StatusDetailedFragment.StatusState getStatus_type() {
		return type == null ? null : StatusDetailedFragment.StatusState.fromValue(type);
	}

	// The driver or vehicle
	public String getStatus_data1() {
		return data1;
	}

	// The latitude, or the price of a payment
	public String getStatus_data2() {
		return data2;
	}

	public String getDateFormatted(boolean withTime) {
		return formatDate(date, withTime);
	}

	static String formatDate(long seconds, boolean withTime) {
		Date d = new Date(seconds * 1000L);
		return (withTime ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT)).format(d);
	}
}
