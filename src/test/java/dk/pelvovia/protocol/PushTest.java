/*
 * Drives CustomFirebaseMessagingService directly with RemoteMessage bundles under Robolectric,
 * then inspects the statuses table, the shadow NotificationManager, toasts and an open MainMenu.
 * setUp seeds order B1 before each test. push builds a bundle with optional "aps" and
 * "STATUS_MESSAGES" entries and idles the main looper, so that posted work has run before the
 * assertions.
 */
package dk.pelvovia.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.Seed;
import dk.zalbenex.taxi.mainmenu.MainMenu;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private CustomFirebaseMessagingService service;

	@Before
	public void setUp() {
		service = Robolectric.setupService(CustomFirebaseMessagingService.class);
		Seed.order("B1", null, 100, null, null, null);
	}

	/**
	 * Passing null leaves that key out, which lets a test send an alert without a status or a
	 * status without an alert.
	 */
	private void push(String aps, String status) {
		Bundle data = new Bundle();
		if (aps != null) data.putString("aps", aps);
		if (status != null) data.putString("STATUS_MESSAGES", status);
		service.onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Always sends driver T5, lat 55.5 and lon 12.5, with the type sent as quoted text.
	 */
	private static String status(String id, long date, int type, String price) {
		return "{\"id\":\"" + id + "\",\"date\":" + date + ",\"type\":\"" + type + "\",\"driver\":\"T5\",\"lat\":\"55.5\",\"lon\":\"12.5\",\"price\":\"" + price + "\"}";
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	private static String firstNotificationText() {
		return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Returns one "date:type:data2" entry per row, separated by spaces, or null when the table is
	 * empty, because SQLite's group_concat gives NULL over no rows.
	 */
	private static String statuses() {
		return Seed.query("SELECT group_concat(date || ':' || type || ':' || data2, ' ') FROM statuses");
	}

	@Test
	public void newTokenIsStoredAsThePushId() {
		service.onNewToken("token-1");
		assertEquals("token-1", Seed.query("SELECT pushid FROM config"));
	}

	@Test
	public void statusPushIsStoredNotifiedAndShownOnTheOpenStatusScreen() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		push("{\"alert\":\"Your taxi is coming\",\"sound\":\"default\"}", status("B1", 1000, 3, ""));
		// For a type-3 status, data2 holds the pushed latitude.
		assertEquals("1000:3:55.5", statuses());
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("1", n.getChannelId());
		assertEquals("Your taxi is coming", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification is expected to open MainMenu on the status tab through the
		// "initial-tab" extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());
		assertEquals(R.id.menu_status, open.getIntExtra("initial-tab", 0));
		// The open status list is expected to refresh its first row with the driver and the
		// message of the new type.
		TextView status = ((ListView) menu.findViewById(R.id.favorites_listview)).getChildAt(0).findViewById(R.id.status);
		assertEquals(true, status.getText().toString().endsWith("Taxi T5 - On its way to you"));
	}

	@Test
	public void aStatusIsStoredOnlyWhenNewerOrOfAnotherType() {
		// Trace: the repeat with the same date and type is dropped, and so is the older 900 of the
		// same type. 900 with the new type 5 is kept, 1100 is newer than it and is kept, and type
		// 8 stores the price 99 in data2. None of these pushes has an alert, so no notification
		// appears.
		push(null, status("B1", 1000, 3, ""));
		push(null, status("B1", 1000, 3, ""));
		push(null, status("B1", 900, 3, ""));
		assertEquals("1000:3:55.5", statuses());
		push(null, status("B1", 900, 5, ""));
		push(null, status("B1", 1100, 5, ""));
		push(null, status("B1", 1200, 8, "99"));
		assertEquals("1000:3:55.5 900:5:55.5 1100:5:55.5 1200:8:99", statuses());
		assertEquals(0, notifications().size());
	}

	@Test
	public void unknownBookingsAndBadJsonStoreNothing() {
		// A status for an order not in the database is dropped together with its alert, and text
		// that is not JSON stores nothing.
		push("{\"alert\":\"x\"}", status("NOPE", 1000, 3, ""));
		push(null, "{not json");
		assertNull(statuses());
		assertEquals(0, notifications().size());
	}

	@Test
	public void aNotificationMessageRaisesItsTitle() {
		Bundle data = new Bundle();
		// The bundle uses the keys of a Firebase notification payload, and its title is expected
		// as the notification text.
		data.putString("gcm.n.e", "1");
		data.putString("gcm.notification.title", "Office closes at 22");
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals("Office closes at 22", firstNotificationText());
	}

	@Test
	public void alertOnlyDeletedMessagesAndSendErrorsAreShown() {
		push("{\"alert\":\"Hello\"}", null);
		assertEquals("Hello", firstNotificationText());
		service.onDeletedMessages();
		assertEquals("The server deleted some pending messages", firstNotificationText());
		// A send error is reported as a toast once the looper runs, with the exception's toString
		// in the text.
		service.onSendError("m1", new Exception("offline"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GCM registration error: java.lang.Exception: offline", ShadowToast.getTextOfLatestToast());
	}
}
