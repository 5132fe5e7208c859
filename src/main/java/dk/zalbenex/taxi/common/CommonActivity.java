package dk.zalbenex.taxi.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import dk.pelvovia.utility.MyBundle;

/**
 * The app's activities: onSaveOrRestoreInstanceState is called when the state is saved and again
 * when it is restored.
 */
public abstract class CommonActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			onSaveOrRestoreInstanceState(new MyBundle(savedInstanceState), getSupportFragmentManager());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveOrRestoreInstanceState(new MyBundle(outState), getSupportFragmentManager());
	}

	public abstract void onSaveOrRestoreInstanceState(MyBundle bundle, FragmentManager fm);
}
