/*
 * Hosts the main screen's fragments in the content view. It opens the account screen from the
 * menu, or at start when the configuration requires a login and no phone is stored. A tab is
 * chosen by menu id, taken from the "initial-tab" extra or from an options item.
 */
package dk.zalbenex.taxi.mainmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.preference.AccountLogin;
import dk.zalbenex.taxi.status.StatusFragment;

/**
 * The main screen: shows the tab that the extra "initial-tab" names, the status tab by default.
 */
public class MainMenu extends CommonActivity {

	public static final String INITIAL_TAB = "initial-tab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start, because after recreation the fragment manager restores the
		// shown fragment itself.
		if (savedInstanceState == null) {
			showTab(getIntent().getIntExtra(INITIAL_TAB, R.id.menu_status));
		}
		if (Config.FORCE_ACCOUNT_LOGIN_AT_START) {
			// Opened and closed around a single read, so no database stays open while the activity
			// lives.
			DbAdapter db = new DbAdapter(this).open();
			String phone = db.getConfigPhone();
			db.close();
			// A null or empty phone counts as not logged in, and the login screen opens on top of
			// this activity.
			if (TextUtils.isEmpty(phone)) {
				startActivity(new Intent(this, AccountLogin.class));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current, so later reads see the newest extras.
		setIntent(intent);
		showTab(intent.getIntExtra(INITIAL_TAB, R.id.menu_status));
	}

	private void showTab(int tab) {
		// Only the status id changes the screen. The whole back stack is cleared first, so the
		// status fragment replaces everything and leaves nothing to go back to.
		if (tab == R.id.menu_status) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new StatusFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.menu_account).setVisible(Config.FEATURE_ACCOUNT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account) {
			startActivity(new Intent(this, AccountLogin.class));
			return true;
		}
		showTab(item.getItemId());
		return true;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle, FragmentManager fm) {
		// the fragment manager keeps the shown tab
	}
}
