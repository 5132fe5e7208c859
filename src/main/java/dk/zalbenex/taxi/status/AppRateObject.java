package dk.zalbenex.taxi.status;

/**
 * The rate-the-app record: the DB version it was answered with, the state (-1 never asked, 0 ask
 * again after the date, 1 rated, 2 declined) and the date in seconds.
 */
public class AppRateObject {
	private final int version;
	private final int state;
	private final long date;

	public AppRateObject(int version, int state, long date) {
		this.version = version;
		this.state = state;
		this.date = date;
	}

	public int getDBversion() {
		return version;
	}

	public int getState() {
		return state;
	}

	public long getDate() {
		return date;
	}
}
