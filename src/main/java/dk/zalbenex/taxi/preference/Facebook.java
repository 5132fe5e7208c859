/*
 * Hands callers a Facebook object from create, chosen by the build-time Config.FACEBOOK switch:
 * either a FacebookReal that inflates the login button into the given group and registers itself
 * as the button's error, session and user-info listener, or one shared base instance that does
 * nothing. Hosting screens forward onActivityResult to the object, which passes only the login
 * request code on to the button. When user info arrives, its fields are logged, shown in a toast
 * and written through DbAdapter.
 */
package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.Compatibility;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.config.Config;
import dk.zalbenex.taxi.database.DbAdapter;

public class Facebook {
	private static class FacebookReal extends Facebook implements LoginButton.OnErrorListener, Session.StatusCallback, LoginButton.UserInfoChangedCallback {
		private final Context context;
		private final LoginButton _facebookLoginButton;
		private final ProfilePictureView _facebookLoginProfile;
		private final DbAdapter mDbHelper;

		public FacebookReal(final Context context, LayoutInflater inflater, DbAdapter mDbHelper, ViewGroup viewGroup){
			this.context = context;
			this.mDbHelper = mDbHelper;
			// Attaching to viewGroup (true) is what lets the two findViewById calls on viewGroup
			// find the inflated button and profile view, so inflation must come first.
			inflater.inflate(R.layout.facebook_login_button, viewGroup, true);
			_facebookLoginButton = viewGroup.findViewById(R.id.facebook_login_button);
			_facebookLoginProfile = viewGroup.findViewById(R.id.facebook_login_profile);
			// Clearing first means the button asks for exactly email and user_birthday, whatever
			// permissions it held before.
			_facebookLoginButton.clearPermissions();
			_facebookLoginButton.setReadPermissions("email", "user_birthday");
			_facebookLoginButton.setOnErrorListener(this);
			_facebookLoginButton.setSessionStatusCallback(this);
			_facebookLoginButton.setUserInfoChangedCallback(this);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			// request code of the Facebook login activity
			if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
				Log.i("DEBUG", "#Facebook Forwarding onActivityResult("+requestCode+", "+resultCode+", "+data+") to login button…");
				_facebookLoginButton.onActivityResult(requestCode, resultCode, data);
				// Returning true tells the caller the result was consumed; any other request code
				// yields false so the caller can handle it itself.
				return true;
			}
			return false;
		}

		@Override
		public void onError(FacebookException error) {
			Log.i("DEBUG", "#Facebook onError = " + error);
			MyApplication.INSTANCE.longToast("Facebook error = " + error);
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.i("DEBUG", "#Facebook call from LoginButton = " + session + ", " + state + ", " + exception);
		}

		@Override
		public void onUserInfoFetched(final GraphUser user) {
			Log.i("DEBUG", "#Facebook onUserInfoFetched = " + user);
			// A null user passes a null id, which empties the profile picture.
			_facebookLoginProfile.setProfileId(user != null ? user.getId() : null);

			String facebookId;
			String facebookEmail;
			String facebookBirthday;
			String facebookGender;
			// Name and phone start empty and are only filled when a user is present; the other
			// four are assigned in both branches, with gender "indeterminate" for no user.
			String facebookName = "";
			String facebookPhone = "";

			final String deviceId = MyStrings.nullToEmpty(Compatibility.getDeviceId(context));
			if (user != null) {
				facebookId = MyStrings.nullToEmpty(user.getId());
				facebookEmail = MyStrings.nullToEmpty((String)user.getProperty("email"));
				facebookBirthday = MyStrings.nullToEmpty(user.getBirthday());
				facebookGender = MyStrings.nullToEmpty((String) user.getProperty("gender"));
				facebookName = MyStrings.nullToEmpty(user.getName());
				facebookPhone = MyStrings.nullToEmpty((String)user.getProperty("phone_number"));
			}
			else {
				facebookId = "";
				facebookEmail = "";
				facebookBirthday = "";
				facebookGender = "indeterminate";
			}
			Log.i("DEBUG", "#Facebook deviceId = " + deviceId);
			Log.i("DEBUG", "#Facebook facebookId = " + facebookId);
			Log.i("DEBUG", "#Facebook facebookEmail = " + facebookEmail);
			Log.i("DEBUG", "#Facebook facebookBirthday = " + facebookBirthday);
			Log.i("DEBUG", "#Facebook facebookGender = " + facebookGender);
			Log.i("DEBUG", "#Facebook facebookName = " + facebookName);
			Log.i("DEBUG", "#Facebook facebookPhone = " + facebookPhone);

			MyApplication.INSTANCE.longToast(
					"deviceId = " + deviceId + "\n" +
							"facebookId = " + facebookId + "\n" +
							"facebookEmail = " + facebookEmail + "\n" +
							"facebookBirthday = " + facebookBirthday + "\n" +
							"facebookGender = " + facebookGender + "\n" +
							"facebookName = " + facebookName + "\n" +
							"facebookPhone = " + facebookPhone
			);

			mDbHelper.open();
			// updateFacebook runs for a null user too, so its stored id, email and birthday become
			// empty and its gender "indeterminate".
			mDbHelper.updateFacebook(deviceId, facebookId, facebookEmail, facebookBirthday, facebookGender);
			// Name and phone overwrite the stored config only when non-empty, so values entered
			// earlier survive a missing or empty profile field.
			if (!MyStrings.emptyOrNull(facebookName)) {
				mDbHelper.setConfigName(facebookName);
			}
			if (!MyStrings.emptyOrNull(facebookPhone)) {
				mDbHelper.setConfigPhone(facebookPhone);
			}
			mDbHelper.close();
		}

	}

	/**
	 * One shared instance serves every caller when the feature is off; its only method returns
	 * false.
	 */
	private static final Facebook Harmless = new Facebook();

	public static Facebook create(Context context, LayoutInflater inflater, DbAdapter mDbHelper, ViewGroup viewGroup) {
		if (Config.FACEBOOK) {
			return new FacebookReal(context, inflater, mDbHelper, viewGroup);
		}
		else {
			return Harmless;
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// False means the request code was not handled here.
		return false;
	}

}
