package dk.zalbenex.taxi;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dk.pelvovia.Taxi.R;

/**
 * The application as the manifest names it, with the analytics tracker.
 */
public class MyApp extends MyApplication {

	private Tracker mTracker;

	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		}
		return mTracker;
	}
}
