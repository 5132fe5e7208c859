package dk.zalbenex.taxi.location;

import android.location.Location;
import android.util.Log;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.AddressObject;

import java.util.Locale;

/**
 * Only static members. Picks between a fresh fix and the location cached in row 1, and may snap to
 * a nearby favourite address.
 */
public abstract class LocationGuesser {

	public static class Guess {
		public final Location location;
		public final AddressObject address;

		private Guess(final Location loc, final AddressObject addr) {
			this.location = loc;
			this.address = addr;
		}
	}

	/**
	 * Returned instead of null when nothing usable is found; both fields are null.
	 */
	private static final Guess NullGuess = new Guess(null, null);

	// Static means by which the UI can propose a location, and possibly a nearby favourite address, to the user
	public static Guess updateLocation(final DbAdapter mDbHelper, final Location locationCandidate) {
		// Closed in the finally block, so every return path releases the database.
		mDbHelper.open();
		try {
			if (!locationCandidate.hasAccuracy()) {
				Log.e("DEBUG", "Missing accuracy on location!");
				return NullGuess;
			}

			// A recent cached location that is more accurate is preferred, with a looser accuracy limit
			Location selected = null;
			int accuracy_limit = 0;
			// Reads the location stored in the db
			Location cachedLocation= mDbHelper.fetchLocationObject(1L);
			// Example: candidate at 15000 ms and cache at 8000 ms gives 7000 < 10000, so the cache
			// wins if it is also more accurate. A cache newer than the candidate gives a negative
			// difference and also passes.
			if (locationCandidate.getTime() - cachedLocation.getTime() < 10000
					&& cachedLocation.hasAccuracy()
					&& cachedLocation.getAccuracy() < locationCandidate.getAccuracy()
					) {
				selected = cachedLocation;
				// A cached fix is accepted up to 70 m of accuracy, a fresh one only up to 24 m.
				accuracy_limit = 70;
			} else {
				selected = locationCandidate;
				accuracy_limit = 24;
			}

			AddressObject nearbySnapAddress = null;

			// Only a fresh fix is stored as the new cache and searched for favourites; a cached
			// pick never snaps to an address.
			if (selected != cachedLocation) {
				mDbHelper.updateLocation(1L, locationCandidate);

				nearbySnapAddress = findNearbyFavourites(mDbHelper, selected);
			}

			if (nearbySnapAddress != null) {
				return new Guess(selected, nearbySnapAddress);
			} else if (selected.getAccuracy() <= accuracy_limit) {
				Log.d("DEBUG", "-- debug -- location locked; Provider = " + selected.getProvider() + "; Accuracy = " + selected.getAccuracy());
				return new Guess(selected, null);
			} else {
				return NullGuess;
			}

		} finally {
			mDbHelper.close();
		}
	}

	private static AddressObject findNearbyFavourites(final DbAdapter mDbHelper, final Location selected) {
		AddressObject candidate = null;
		mDbHelper.open();
		try {
			{
				float distance = Float.MAX_VALUE;

				// Loops through the address objects stored in the db near the selected location
				float accuracy = selected.getAccuracy();  // gps accuracy in metres
				float realDistance;
				// The query radius is 500 m, but the loop accepts only favourites within 100 m
				// once accuracy is added.
				for (AddressObject address : mDbHelper.fetchAddressObjectList(MyAddress.latLngOf(selected), 500.0F)) {
					realDistance = selected.distanceTo(address.getAddress().location); //find actual distance in metres
					Log.d("DEBUG", "-- debug -- distance in metres between gps and cache location = " + address.getId() + " : " + realDistance + " \u00B1 " + accuracy + "m");
					// Example: 60 m away with ±30 m gives 90 and is accepted; 80 m with ±30 m
					// gives 110 and is rejected.
					if (realDistance < distance && realDistance + accuracy < 100 && mDbHelper.fetchFavoritObject(address.getId_str()) != null) { // closest favourite within 100m, accuracy included
						candidate = address;
						distance = realDistance;
					}
				}

				if (candidate != null) {
					MyApplication.INSTANCE.longToast("id = " +candidate.getId_str()+ " : distance gps to SNAP address = " + String.format(Locale.US, "%.2f \u00B1 %.2f", distance, accuracy) + "m");
				}


			}
		} finally {
			mDbHelper.close();
		}
		return candidate;
	}

}
