/*
 * Lets the user edit the name and phone stored in the config row, and hosts the login view that
 * the Facebook helper builds. The helper also gets activity results forwarded to it. The "login"
 * argument decides what saving does: in login mode the hosting AccountLogin moves on to the main
 * screen, and otherwise a toast confirms the save.
 */
package dk.zalbenex.taxi.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;

/**
 * The account: the user's name and phone, and the Facebook login. In login mode it is the whole
 * login screen, and saving leads on to the main menu.
 */
public class AccountFragment extends CommonFragment {

	private static final String LOGIN_KEY = "login";

	private EditText _name;
	private EditText _phone;
	private Facebook _facebook;

	public static AccountFragment newInstance(boolean login) {
		AccountFragment fragment = new AccountFragment();
		Bundle args = new Bundle();
		args.putBoolean(LOGIN_KEY, login);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.account, group, false);
		_name = view.findViewById(R.id.account_name);
		_phone = view.findViewById(R.id.account_phone);

		// The fields are filled from the database each time the view is created, and null values
		// show as empty fields.
		mDbHelper.open();
		_name.setText(mDbHelper.getConfigName());
		_phone.setText(mDbHelper.getConfigPhone());
		mDbHelper.close();

		_facebook = Facebook.create(getActivity(), inflater, mDbHelper, view.findViewById(R.id.account_facebook));

		view.findViewById(R.id.account_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		makeTopbarNarrowerOnTablet(view);
		return view;
	}

	private void save() {
		String phone = _phone.getText().toString().trim();
		// Only digits are counted: "+45 12 34" has 6. The other characters are stored as typed.
		int digits = phone.replaceAll("\\D", "").length();
		// Zero digits, or more than Config.MAX_PHONE_DIGITS, stops the save with a toast that
		// names the limit, and nothing is written.
		if (digits == 0 || digits > Config.MAX_PHONE_DIGITS) {
			Toast.makeText(getActivity(), getString(R.string.account_phone_invalid, Config.MAX_PHONE_DIGITS), Toast.LENGTH_LONG).show();
			return;
		}
		mDbHelper.open();
		mDbHelper.setConfigName(_name.getText().toString().trim());
		mDbHelper.setConfigPhone(phone);
		mDbHelper.close();

		// Login mode needs AccountLogin as the hosting activity, or the cast fails.
		if (getArguments().getBoolean(LOGIN_KEY)) {
			((AccountLogin) getActivity()).proceedToMain();
		} else {
			Toast.makeText(getActivity(), R.string.account_saved, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so that a login flow started from this screen can finish.
		_facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
		// the fields keep their own text
	}
}
