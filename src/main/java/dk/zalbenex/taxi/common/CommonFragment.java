package dk.zalbenex.taxi.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;

/**
 * The app's fragments: a database helper, opening other fragments and dialogs, and
 * onSaveOrRestoreInstanceState, called when the state is saved and again when it is restored.
 */
public abstract class CommonFragment extends Fragment {

	protected DbAdapter mDbHelper;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mDbHelper = new DbAdapter(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			onSaveOrRestoreInstanceState(new MyBundle(savedInstanceState));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveOrRestoreInstanceState(new MyBundle(outState));
	}

	public abstract void onSaveOrRestoreInstanceState(MyBundle bundle);

	// Shows the fragment in place of this one, on the back stack
	public void startFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
	}

	public void startDialogFragment(DialogFragment dialogFragment, String tag) {
		dialogFragment.show(getFragmentManager(), tag);
	}

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	// On a tablet the content keeps a margin of a sixth of the screen on each side
	public void makeTopbarNarrowerOnTablet(View view) {
		if (Config.TABLET) {
			int margin = getResources().getDisplayMetrics().widthPixels / 6;
			view.setPadding(margin, view.getPaddingTop(), margin, view.getPaddingBottom());
		}
	}
}
