/*
 * Tests the account screen as reached from MainMenu's account menu item. The screen must prefill
 * the name and phone from the config row and save valid input, then return to MainMenu and finish.
 * An empty phone, or one longer than 15 digits, must be refused with a toast and must leave config
 * and the screen as they were. The screen must also hold a single fragment after being recreated.
 * openFromTheMenu seeds known values and opens the screen, and type fills both fields and presses
 * save.
 */
package dk.zalbenex.taxi.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.Seed;
import dk.zalbenex.taxi.mainmenu.MainMenu;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Seeding config before MainMenu is built gives the form the known values "Ann" and "111",
	 * which the tests later compare against to prove that nothing was saved.
	 */
	private static AccountLogin openFromTheMenu() {
		Seed.sql("UPDATE config SET name = 'Ann', phone = '111'");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		shadowOf(menu).clickMenuItem(R.id.menu_account);
		// clickMenuItem only records the intent, so the AccountLogin activity is built from it by
		// hand.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		AccountLogin login = Robolectric.buildActivity(AccountLogin.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	private static void type(AccountLogin login, String name, String phone) {
		((EditText) login.findViewById(R.id.account_name)).setText(name);
		((EditText) login.findViewById(R.id.account_phone)).setText(phone);
		login.findViewById(R.id.account_save).performClick();
		// Draining the main looper lets work posted by the save handler run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesNameAndPhoneAndLeadsOnToTheMainMenu() {
		AccountLogin login = openFromTheMenu();
		assertEquals("Ann", ((EditText) login.findViewById(R.id.account_name)).getText().toString());
		assertEquals("111", ((EditText) login.findViewById(R.id.account_phone)).getText().toString());
		// The test expects the account_facebook container to hold no child views.
		assertEquals(0, ((ViewGroup) login.findViewById(R.id.account_facebook)).getChildCount());
		type(login, "Bo Berg", "+45 12 34 56 78");
		assertEquals("Bo Berg", Seed.query("SELECT name FROM config"));
		assertEquals("+45 12 34 56 78", Seed.query("SELECT phone FROM config"));
		assertEquals(MainMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void anEmptyOrTooLongPhoneIsRefused() {
		AccountLogin login = openFromTheMenu();
		// The two phones are the empty string and 16 digits, one more than the 15 the toast
		// allows. Each attempt is checked on its own against the seeded config values.
		for (String phone : new String[]{"", "1234567890123456"}) {
			type(login, "Cy", phone);
			assertEquals("Enter a phone number of at most 15 digits", ShadowToast.getTextOfLatestToast());
			assertEquals("Ann", Seed.query("SELECT name FROM config"));
			assertEquals("111", Seed.query("SELECT phone FROM config"));
		}
		// Two refused attempts must neither start an activity nor finish the screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRecreatedScreenKeepsOneForm() {
		// recreate() destroys and rebuilds the activity as a configuration change does. A count of
		// 1 shows the form fragment was not added again on top of the restored one.
		ActivityController<AccountLogin> controller = Robolectric.buildActivity(AccountLogin.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}
}
