/*
 * Handles Firebase push traffic for a taxi booking app. It stores each new device token and turns
 * incoming payloads into system notifications, toasts and booking status records.
 * onMessageReceived reads alert text either from an "aps" JSON string or from the message's
 * notification title. It then parses an optional "STATUS_MESSAGES" JSON string and checks it
 * against the newest stored status for a known order; only a newer or changed status is saved
 * through DbAdapter and broadcast via CommonUtilities.displayMessage. Every notification goes
 * through generateNotification with id 0, so each new one replaces the last.
 */
package dk.pelvovia.protocol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.status.StatusDetailedFragment;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Android vibration pattern in milliseconds, alternating off and on durations and starting
	 * with a 0 ms delay.
	 */
	private static final long[] vibratePattern = {0, 50, 50, 50, 50, 50, 150, 1000, 100, 100};

	/**
	 * Reassigned, opened and closed inside each callback that uses it, so no connection stays open
	 * between calls.
	 */
	private DbAdapter mDbHelper;

	public CustomFirebaseMessagingService() {
		Log.d("DEBUG", "-- debug -- :: CustomFirebaseMessagingService() --> CustomFirebaseMessagingService");
	}

	@Override
	public void onNewToken(String regId) {
		Log.d("DEBUG", "-- debug -- :: onRegistered() --> CustomFirebaseMessagingService");
		Log.d("DEBUG", "-- debug -- Device registered: regId = " + regId);

		// The token is written to the config table through a fresh adapter, which is closed right
		// after the write.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		mDbHelper.setConfigPushid(regId);
		mDbHelper.close();

		MyApplication.INSTANCE.longToast("onRegistered()");
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Log.d("DEBUG", "-- debug -- :: onMessage() --> CustomFirebaseMessagingService");

		Context context = getApplicationContext();
		// These defaults remain when no status payload arrives; status_message is never
		// reassigned, so each stored status object gets "NA".
		String status_messages = null;

		long date = 0;
		String booking_id = null;
		String status_message = "NA";
		String lat = "NA";
		String lon = "NA";
		String driver_name = "NA";
		String price = "NA";
		
		try {
				
			Map<String, String> message_data = message.getData();

			// Data values are plain strings, so "aps" and "STATUS_MESSAGES" hold nested JSON text
			// that is parsed again below.
			JSONObject data = new JSONObject(message_data);
			String aps = data.optString("aps", null);
			String alert;
			String sound;
			boolean make_sound = false;
			boolean make_notification = false;

			String text = "GOT A PUSH!";

			if (aps != null) {
				Log.d("DEBUG", "aps: "+aps);
				JSONObject aps_obj = null;
				try {
					// If the aps text fails to parse, aps_obj keeps this empty object, so alert
					// and sound become "" and an empty notification is still raised.
					aps_obj = new JSONObject("{}");
					aps_obj = new JSONObject(aps);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				alert = aps_obj.optString("alert");
				sound = aps_obj.optString("sound");

				// An "aps" payload always raises a notification, even without alert text
				make_notification = true;
				// Sound plays only for the exact value "default"; any other value, or a missing
				// key, leaves it silent.
				if (sound.equals("default")) make_sound = true;
				if (!alert.isEmpty()) {
					text += " alert="+alert;
				}

			} else {
				Log.d("DEBUG","notification");
				// A message with no aps and no notification part gets a null alert and raises no
				// notification.
				alert = message.getNotification() != null ? message.getNotification().getTitle() : null;
				if (alert != null && !alert.isEmpty()) {
					make_notification = true;
					text += " alert="+alert;
					make_sound = true;
				}
			}

			status_messages = data.optString("STATUS_MESSAGES", null);

			if (status_messages != null) {
				Log.d("DEBUG", "status_messages: " + status_messages);

				JSONObject status_messages_obj = null;
				try {
					status_messages_obj = new JSONObject("{}");
					status_messages_obj = new JSONObject(status_messages);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// optString and optLong return "" and 0 for missing keys, so the isEmpty checks
				// below test whether a field was sent.
				booking_id = status_messages_obj.optString("id");
				date = status_messages_obj.optLong("date");
				String status_st = status_messages_obj.optString("type");
				driver_name = status_messages_obj.optString("driver");
				lat = status_messages_obj.optString("lat");
				lon = status_messages_obj.optString("lon");
				price = status_messages_obj.optString("price");

				if (!booking_id.isEmpty()) {
					text += " bookref="+booking_id;
				}

				if (!status_st.isEmpty()) {
					StatusState state = StatusDetailedFragment.StatusState.fromValue(status_st);
					text += " type="+state;
				}

				if (!price.isEmpty()) {
					text += " price="+price;
				}

				// With a status payload, a notification is raised only inside this block, so an
				// empty booking id suppresses it even when alert text exists.
				if (!booking_id.isEmpty()) {
					mDbHelper = new DbAdapter(this);
					mDbHelper.open();

					long order_id = mDbHelper.fetchOrder_id(booking_id);
					// An order id of 0 means no matching order, and the message is dropped without
					// notification or storage.
					if (order_id != 0) {
						StatusState status;
						status = StatusDetailedFragment.StatusState.fromValue(status_st);

						// For a received payment the price is stored in place of the latitude
						if (status==StatusState.STATE_PAYMENT_RECEIVED) {
							// Example: with price "80", the stored object gets lat "80" while lon
							// keeps the value sent.
							lat = price;
						}
						//Now check the Date of the previous status with the date of this new
						//status:
						StatusObject so_prev = mDbHelper.fetchNewestStatusObject(booking_id);
						Log.d("DEBUG","-- debug -- Previous date = "+so_prev.getDate()+", New date = "+date);
						Log.d("DEBUG","-- debug -- Previous state = "+so_prev.getStatus_type()+", New state = "+status);
						
						// Duplicates are rejected. Example: a stored date of 1000 with
						// TAXIMETER_ON and a new message with date 1000 and TAXIMETER_ON is
						// rejected. A new date of 900 with TAXIMETER_OFF is accepted because the
						// state differs.
						if ((so_prev.getDate()<date)||(so_prev.getStatus_type()!=status)) {
							Log.d("DEBUG","-- debug -- createStatusObject("+booking_id+", "+date+", "+status_st+", "+driver_name+", "+lat+", "+lon+", "+order_id+") :: onMessage() --> GCMIntentService");
							if (make_notification) {
								generateNotification(context, alert, make_sound, true);
							}

							mDbHelper.createStatusObject(booking_id, date, status_st, status_message, driver_name, lat, lon, order_id);
							// Each state sends one of two marker characters with empty text.
							switch (status) {
								case STATE_ORDER_REGISTERED:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								case STATE_DRIVING_TOWARDS_CUSTOMER:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								case STATE_ARRIVED_AT_PICKUP:
									CommonUtilities.displayMessage(context, '\u20ac', "");
									break;
								case STATE_TAXIMETER_ON:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								case STATE_TAXIMETER_OFF:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								case STATE_ARRIVED_AT_DESTINATION:
									CommonUtilities.displayMessage(context, '\u20ac', "");
									break;
								case STATE_PAYMENT_RECEIVED:
									CommonUtilities.displayMessage(context, '\u20ac', "");
									break;
								case STATE_CANCELLED_BY_CUSTOMER:
								case STATE_CANCELLED_BY_DRIVER:
								case STATE_CANCELLED_BY_BOOKING:
								case STATE_RATE_DRIVER:
									CommonUtilities.displayMessage(context, '\u20ac', "");
									break;
								case STATE_UNKNOWN:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								case STATE_SEARCHING_CAR:
									CommonUtilities.displayMessage(context, '\u221a', "");
									break;
								default:
									break;
							}
							// After the state marker, the whole raw STATUS_MESSAGES JSON is sent
							// under a third marker.
							CommonUtilities.displayMessage(context, '\u222B', status_messages);
							Log.d("DEBUG","onMessage - status_messages: "+status_messages);
						} else {
							Log.d("DEBUG","-- debug --  reject ("+booking_id+", "+date+", "+status_st+", "+driver_name+", "+lat+", "+lon+", "+order_id+") :: onMessage() --> GCMIntentService");
						}
					}
					// Runs whether the status was accepted or rejected.
					mDbHelper.close();

				}

			} else if (make_notification) {
				// With no status payload, the notification depends only on whether alert text was
				// found.
				generateNotification(context, alert, make_sound, true);
			}
			
			// Example toast: "GOT A PUSH! alert=Car arrived bookref=123 price=80", built from
			// whichever fields were present.
			MyApplication.INSTANCE.longToast(text);

		} catch (Exception e) {
			// Any exception ends handling here, so the toast and any later steps are skipped.
			Log.e("CustomFMS", "Error parsing JSON from push notifications!!!");
			Log.e("CustomFMS", e.toString());
		}
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	public static void generateNotification(Context context, String message, boolean sound, boolean vibrate) {
		Log.d("DEBUG", "-- debug -- :: generateNotification() --> GCMIntentService");
		// Opens MainMenu on its status tab; CLEAR_TOP with SINGLE_TOP brings back an existing
		// instance instead of stacking a new one.
		Intent notificationIntent = new Intent(context, MainMenu.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra(MainMenu.INITIAL_TAB, R.id.menu_status);
		final int id = 0;
		// Request code 0 and flags 0 tie every notification to the same pending intent.
		PendingIntent pi = PendingIntent.getActivity(context, id,
				notificationIntent, 0);
		
		String channelId = "1";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		// Lights are always requested; sound is added only when asked for.
		builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);
		builder.setTicker(message);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		// Every call in this class passes true, so vibration always uses vibratePattern.
		if (vibrate) {
			builder.setVibrate(vibratePattern);
		}
		builder.setContentIntent(pi);
		
		Notification notification = builder.build(); 

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
	
    /**
     * Called on a send error. This is called in the context of a Service
     * - no dialog or UI.
     * 
     * @param errorId
     *            the id of the failed message
     * @param e
     *            the error
     */
    @Override
    public void onSendError(String errorId, Exception e) {
        Log.d("DEBUG","-- debug -- :: onError() --> CustomFirebaseMessagingService");
        Log.d("DEBUG","-- debug -- Received error: " + errorId);
        // Reports the error as a long toast through the application singleton.
        MyApplication.INSTANCE.longToast("GCM registration error: "+e.toString());
    }

    /**
     * Called when cloud messages have been deleted.
     */
	@Override
	public void onDeletedMessages() {
		Log.d("DEBUG", "-- debug -- :: onDeletedMessages() --> CustomFirebaseMessagingService");
		// Warns the user with sound and vibration, using the gcm_deleted string resource as the
		// text.
		String message = getString(R.string.gcm_deleted);
		generateNotification(getApplicationContext(), message, true, true);
	}
}
