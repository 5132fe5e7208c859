/*
 * Returns the device's ANDROID_ID value from the secure settings, read through the given context's
 * content resolver.
 */
package dk.pelvovia.utility;

import android.content.Context;
import android.provider.Settings;

public abstract class Compatibility {

	// The device's ANDROID_ID
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
