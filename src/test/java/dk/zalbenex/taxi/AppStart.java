/*
 * Runs the app under Robolectric as a scripted session that prints what each screen shows. main
 * runs the single test through JUnitCore and exits with 0 or 1. start may start OrderServer on the
 * port of the app's order server URL and run seed SQL, then launches Splashscreen, follows the
 * activities it starts, and runs each -Dactions step. Every step ends with idling and a dump of
 * visible text. The field current holds the activity that steps act on, and follow replaces it.
 */
package dk.zalbenex.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.CustomFirebaseMessagingService;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.Splashscreen;
import orderserver.OrderServer;

/**
 * Starts the app with Robolectric as its host (not a test; surefire does not run it): the order
 * server stand-in on the app's default order server address when -Dbookings=FILE is given, the SQL
 * of -Dseed=FILE run on the app's database, then the launcher activity, following the activities
 * it starts and printing what each screen shows. -Dactions takes steps separated by ';':
 * "tap N", "hold N" (long press on row N, then pick the offered item), "push KEY=VALUE|KEY=VALUE",
 * "account NAME,PHONE", "button WHICH" (-1, -2 or -3 of the shown dialog), "wait SECONDS", "back".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AppStart {

	private Activity current;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		OrderServer server = null;
		if (System.getProperty("bookings") != null) {
			// URI.getPort gives -1 when the configured URL names no port.
			int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.order_server_url)).getPort();
			server = new OrderServer(port, Paths.get(System.getProperty("bookings")));
			System.out.println("order server on port " + port + " with " + System.getProperty("bookings"));
		}
		if (System.getProperty("seed") != null) {
			// The file is read with the platform charset, trimmed, and split at each semicolon
			// together with the spaces around it, so "A ; B;" runs A and then B. A semicolon
			// inside a string literal would also split.
			Seed.sql(new String(Files.readAllBytes(Paths.get(System.getProperty("seed")))).trim().split("\\s*;\\s*"));
		}
		try {
			current = Robolectric.buildActivity(Splashscreen.class).setup().get();
			show("launch");
			// One second lets the splash start its next activity before follow runs, and two more
			// let the status poll finish.
			idle(1);
			follow();
			idle(2);
			show("after the status poll");
			String actions = System.getProperty("actions", "");
			// An empty -Dactions splits to a single blank entry, which the trim check skips.
			for (String action : actions.split(";")) {
				if (!action.trim().isEmpty()) {
					act(action.trim());
				}
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void act(String action) throws Exception {
		// "tap 2" gives verb "tap" and arg "2", while "back" has no space and gets an empty arg.
		String verb = action.split(" ", 2)[0];
		String arg = action.contains(" ") ? action.split(" ", 2)[1] : "";
		if (verb.equals("tap")) {
			ListView list = current.findViewById(R.id.favorites_listview);
			// getChildAt covers only rows already laid out as children, so N must be a visible
			// row; the tall screen set in @Config lays out more of them.
			list.performItemClick(list.getChildAt(Integer.parseInt(arg)), Integer.parseInt(arg), 0);
		} else if (verb.equals("hold")) {
			ListView list = current.findViewById(R.id.favorites_listview);
			int row = Integer.parseInt(arg);
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
			idle(1);
			// The long press is expected to open a dialog tagged "choicedialog", and its first
			// item is always chosen.
			DialogFragment choice = (DialogFragment) ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("choicedialog");
			if (choice != null) {
				ListView items = ((android.app.AlertDialog) choice.getDialog()).getListView();
				System.out.println("  dialog offers: " + items.getAdapter().getItem(0));
				shadowOf((android.app.AlertDialog) choice.getDialog()).clickOnItem(0);
			} else {
				System.out.println("  no dialog offered");
			}
		} else if (verb.equals("push")) {
			Bundle data = new Bundle();
			// Each pair is split at its first '=', so a value may contain '=' but not '|'. For
			// example, "aps={...}|STATUS_MESSAGES={...}" gives two keys.
			for (String pair : arg.split("\\|")) {
				data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			// Each push goes to a newly set up service.
			Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
			idle(1);
			NotificationManager nm = (NotificationManager) current.getSystemService(Activity.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			// Cancelling here means the next push prints only its own notifications.
			nm.cancelAll();
		} else if (verb.equals("account")) {
			// The account screen is opened through the menu item and then reached with follow.
			// Name and phone are split at the first comma, so "Ann,12,3" stores phone "12,3".
			shadowOf(current).clickMenuItem(R.id.menu_account);
			follow();
			show("account screen");
			((EditText) current.findViewById(R.id.account_name)).setText(arg.split(",", 2)[0]);
			((EditText) current.findViewById(R.id.account_phone)).setText(arg.split(",", 2)[1]);
			current.findViewById(R.id.account_save).performClick();
			idle(1);
			follow();
			DbAdapter db = new DbAdapter(current).open();
			System.out.println("  stored name=" + db.getConfigName() + " phone=" + db.getConfigPhone());
			db.close();
		} else if (verb.equals("button")) {
			((android.app.AlertDialog) shownDialog()).getButton(Integer.parseInt(arg)).performClick();
			DbAdapter db = new DbAdapter(current).open();
			System.out.println("  app rate state=" + db.fetchAppRateObject(1).getState() + " date=" + db.fetchAppRateObject(1).getDate());
			db.close();
		} else if (verb.equals("wait")) {
			idle(Integer.parseInt(arg));
		} else if (verb.equals("back")) {
			current.onBackPressed();
		}
		// Every action, including an unknown verb, ends with two seconds of idling and a dump of
		// the screen.
		idle(2);
		show("after " + action);
	}

	// Follows the activities that the current one started
	private void follow() {
		Intent next;
		// Takes the started intents one at a time. An intent without a component is printed and
		// skipped. An explicit one is built with its own intent and becomes current, so later
		// intents are read from the new activity.
		while ((next = shadowOf(current).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println("  started: " + next);
				continue;
			}
			try {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				current = controller.setup().get();
				show("opened " + current.getClass().getSimpleName());
			} catch (ClassNotFoundException e) {
				// An activity class that cannot be loaded stops the whole run.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Each of the seconds * 10 steps advances the main looper's clock by 100 ms and also sleeps
	 * 100 ms of real time, so "wait 3" gives 30 steps. Both delayed main-thread work and work on
	 * other threads get time to run.
	 */
	private static void idle(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Prints the activity name, its visible text, the text of the newest shown dialog and any
	 * toast. The toast is reset so the next dump does not print it again.
	 */
	private void show(String when) {
		System.out.println("== " + current.getClass().getSimpleName() + " (" + when + ")");
		print(current.getWindow().getDecorView(), "  ");
		Dialog dialog = shownDialog();
		if (dialog != null) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	// The newest dialog that is still showing
	private static Dialog shownDialog() {
		// The shown-dialog list also keeps dismissed dialogs, so it is scanned from the newest
		// back to the first one still showing.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
				return ShadowDialog.getShownDialogs().get(i);
			}
		}
		return null;
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become " / " so each text stays on one output line.
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ListView) {
			// The count is the adapter's item count, not only the rows on screen. The rows laid
			// out as children are printed next, because a ListView is also a ViewGroup.
			System.out.println(indent + "[list of " + ((ListView) view).getCount() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
