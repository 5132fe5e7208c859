/*
 * Sends broadcasts with the action Config.GCM_DISPLAY_MESSAGE_ACTION that carry a status char and
 * a message text. Subclasses of CommonReceiver get both values unpacked.
 */
package dk.zalbenex.taxi.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.zalbenex.taxi.config.Config;

/**
 * Broadcasts of the app's status messages: a char that tells what happened, and a text.
 */
public abstract class CommonUtilities {

	/**
	 * The sender and the receiver share these keys, so a change must stay the same on both sides.
	 */
	private static final String EXTRA_STATUS = "status";
	private static final String EXTRA_MESSAGE = "message";

	public static void displayMessage(Context context, char status, String message) {
		Intent intent = new Intent(Config.GCM_DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	public abstract static class CommonReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra arrives as '\0' and a missing message as null.
			onReceive(intent.getCharExtra(EXTRA_STATUS, '\0'), intent.getStringExtra(EXTRA_MESSAGE));
		}

		public abstract void onReceive(char status, String message);
	}
}
