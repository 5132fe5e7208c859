/*
 * Tests the rate-the-app prompt on MainMenu's status screen. prompt seeds the apprate row, starts
 * a fresh MainMenu, lets it settle, and returns the dialog only if it is showing. appRate reads
 * back version, state and hours until date. The tests cover three things: the buttons storing
 * their answers, the stored row and the order status deciding whether to ask, and
 * StatusFragment.showRateDialog writing a SharedPreferences flag.
 */
package dk.zalbenex.taxi.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dk.zalbenex.taxi.Seed;
import dk.zalbenex.taxi.mainmenu.MainMenu;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

	// Opens the status screen on the app-rate row given, and tells whether it asks to rate the app
	private static AlertDialog prompt(String appRate) throws InterruptedException {
		// The argument is pasted into the SET clause, so callers pass column assignments. Columns
		// it does not name keep their values from earlier calls.
		Seed.sql("UPDATE apprate SET " + appRate);
		// Without the reset, getLatestDialog could return a dialog left over from an earlier call.
		ShadowDialog.reset();
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		// This is a real-time wait before idling, because idle only runs tasks that are already
		// queued on the main looper.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The activity is torn down after the dialog is taken, so each call starts with a new
		// MainMenu. The returned dialog can still be clicked, as the first test does.
		controller.pause().stop().destroy();
		// A dialog that was created but is no longer showing counts as no prompt.
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static String appRate() {
		// The third field is date minus now in seconds, over 3600. A date 86400 s ahead gives 24,
		// so "1,0,24" reads version 1, state 0, due in 24 hours.
		return Seed.query("SELECT version || ',' || state || ',' || ((date - strftime('%s','now')) / 3600) FROM apprate");
	}

	@Test
	public void aPaidOrderPromptsAndTheButtonsStoreTheAnswer() throws Exception {
		Seed.order("PAID", null, 100, "8", "", "50");
		AlertDialog dialog = prompt("state = -1");
		assertEquals("If you like the app, please take a moment to rate it.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Rate it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// After the neutral click the row is expected at state 0 with date one day ahead. The
		// negative and positive clicks below expect states 2 and 1, each on a new prompt reset to
		// state -1.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("1,0,24", appRate());
		prompt("state = -1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("1,2,0", appRate());
		prompt("state = -1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("1,1,0", appRate());
		// The first dialog, answered with its neutral button, must have been dismissed.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theStoredStateDecidesWhetherToAsk() throws Exception {
		Seed.order("RATE", null, 100, "12", "", "");
		// Prompts are expected for state 1 stored under version 0, and for state 0 whose date is a
		// minute past.
		assertTrue(prompt("version = 0, state = 1") != null);
		assertTrue(prompt("version = 1, state = 0, date = strftime('%s','now') - 60") != null);
		// No prompts are expected while the date is ten minutes ahead, or for states 1 and 2.
		// Version is still 1 from the earlier update.
		assertTrue(prompt("state = 0, date = strftime('%s','now') + 600") == null);
		assertTrue(prompt("state = 1") == null);
		assertTrue(prompt("state = 2") == null);
		// Once every statuses row has type '3', even state -1 gives no prompt.
		Seed.sql("UPDATE statuses SET type = '3'");
		assertTrue(prompt("state = -1") == null);
	}

	@Test
	public void showRateDialogRemindsLaterOrStoresNoThanks() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rate", 0);
		// Button 1 clicks content child 2 ("Remind me later") and button 2 clicks child 3 ("No,
		// thanks"). Only the second is expected to set dontshowagain; the first leaves it false.
		for (int button = 1; button <= 2; button++) {
			StatusFragment.showRateDialog(Robolectric.buildActivity(MainMenu.class).setup().get(), prefs.edit());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The first child of the dialog's content frame is its custom layout.
			ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(4, content.getChildCount());
			assertEquals(button == 1 ? "Remind me later" : "No, thanks", ((TextView) content.getChildAt(button + 1)).getText().toString());
			content.getChildAt(button + 1).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(button == 2, prefs.getBoolean("dontshowagain", false));
		}
	}
}
