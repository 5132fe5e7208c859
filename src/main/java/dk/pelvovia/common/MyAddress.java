/*
 * Holds an address whose parts may be missing, builds one from a bare position or from zip, city
 * and position, and converts positions between android Location and osmdroid GeoPoint.
 * toFormattedString prints only the parts that are set.
 */
package dk.pelvovia.common;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * An address: street, zip and city where known, and its position.
 */
public class MyAddress {
	public Location location;
	public String street;
	public String zip;
	public String city;

	public MyAddress() {
	}

	// An address that knows only its position
	public static MyAddress fromBadLocation(Location location) {
		MyAddress address = new MyAddress();
		address.location = location;
		return address;
	}

	public static MyAddress fromUnknownStreet(String zip, String city, Location location) {
		MyAddress address = fromBadLocation(location);
		address.zip = zip;
		address.city = city;
		return address;
	}

	public static Location locationOf(double lat, double lon) {
		// Only latitude and longitude are set; accuracy, time and the other fields keep Location's
		// defaults.
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	public static GeoPoint latLngOf(Location location) {
		return new GeoPoint(location.getLatitude(), location.getLongitude());
	}

	// The known parts, street first, joined by the separator
	public String toFormattedString(Context context, String separator) {
		List<String> parts = new ArrayList<String>();
		if (!TextUtils.isEmpty(street)) {
			parts.add(street);
		}
		// Null parts become empty and trim drops the joining space. Zip "2100" with a null city
		// gives "2100", and both null gives "", which is skipped.
		String zipAndCity = ((zip == null ? "" : zip) + " " + (city == null ? "" : city)).trim();
		if (!zipAndCity.isEmpty()) {
			parts.add(zipAndCity);
		}
		return TextUtils.join(separator, parts);
	}
}
