package dk.pelvovia.utility;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;

/**
 * A TimePickerDialog that keeps the spinner picker on Android 7.0, where the dialog theme's
 * spinner mode is ignored; the Holo theme always has the spinner.
 */
public class TimePickerDialogFixedNougatSpinner extends TimePickerDialog {

	public TimePickerDialogFixedNougatSpinner(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, Build.VERSION.SDK_INT == Build.VERSION_CODES.N ? AlertDialog.THEME_HOLO_LIGHT : 0,
				listener, hourOfDay, minute, is24HourView);
	}
}
