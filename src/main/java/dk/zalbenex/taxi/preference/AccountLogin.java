/*
 * Hosts AccountFragment, created with true, as the screen's whole content, and proceedToMain
 * leaves for MainMenu with a fade-out before finishing this activity; the lifecycle overrides only
 * call super.
 */
package dk.zalbenex.taxi.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonActivity;
import dk.zalbenex.taxi.mainmenu.MainMenu;

public class AccountLogin extends CommonActivity
{

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Adding to android.R.id.content makes the fragment fill the window, so the activity
            // needs no layout of its own.
            ft.add(android.R.id.content, AccountFragment.newInstance(true));

            ft.commit();
        }
    }

    @Override
    public void onSaveOrRestoreInstanceState(MyBundle out, FragmentManager fm) {
        // no need to save anything
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // opens the main menu and closes this screen
    public void proceedToMain() {
        Intent proceedToMain = new Intent(AccountLogin.this, MainMenu.class);
        // With CLEAR_TOP, an existing MainMenu in the task is reused and the activities above it
        // are removed, so back does not return to the login.
        proceedToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(proceedToMain);
        overridePendingTransition(0, R.anim.fadeout);
        finish();
    }
}
