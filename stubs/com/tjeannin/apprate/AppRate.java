// Stand-in for the AppRate library, which no registry serves; written from this app's calls.
// It counts launches and, once the minimum days and launches are reached and the user has not
// answered, shows the given dialog; its buttons report to the listener and record the answer.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class AppRate {
	private static final String PREFS = "apprate_prefs";
	private static final String LAUNCHES = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";
	private static final String ANSWERED = "dont_show_again";

	private final Activity activity;
	private AlertDialog.Builder builder;
	private long minDays;
	private long minLaunches;
	private DialogInterface.OnClickListener listener;

	public AppRate(Activity activity) {
		this.activity = activity;
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		this.builder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		this.minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		this.minLaunches = launches;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	public static void reset(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	// Counts a launch and shows the dialog when it is due
	public void init() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(ANSWERED, false)) {
			return;
		}
		long launches = prefs.getLong(LAUNCHES, 0) + 1;
		long first = prefs.getLong(FIRST_LAUNCH, 0);
		if (first == 0) {
			first = System.currentTimeMillis();
		}
		prefs.edit().putLong(LAUNCHES, launches).putLong(FIRST_LAUNCH, first).commit();
		if (launches >= minLaunches && System.currentTimeMillis() - first >= minDays * 24 * 3600 * 1000) {
			show(prefs);
		}
	}

	private void show(final SharedPreferences prefs) {
		final AlertDialog dialog = builder.create();
		dialog.show();
		for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			View button = dialog.getButton(which);
			if (button == null) {
				continue;
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (which == DialogInterface.BUTTON_NEUTRAL) {
						// asked again later: the counts start over
						prefs.edit().clear().commit();
					} else {
						prefs.edit().putBoolean(ANSWERED, true).commit();
					}
					if (which == DialogInterface.BUTTON_POSITIVE) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					}
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}
	}
}
