package dk.zalbenex.taxi.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.pelvovia.utility.TimePickerDialogFixedNougatSpinner;
import dk.zalbenex.taxi.mainmenu.MainMenuFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Time picker dialog, using custom TimePickerDialogFixedNougatSpinner.
 */
public class TimeDialogFragment extends DialogFragment {

    // Static members

    public static final String NAME = "timedialog";
    public static final int intervalMinutes = 5;
    /**
     * 5 * 60000 = 300000 ms, the grid that all picked times snap to.
     */
    private static final int intervalMillis = intervalMinutes * 60000;
    private static final String CALENDAR_KEY = "calendar";

    // Public classes for usage

    public interface CustomTimeSetListener {
        /**
         * Is called when the date and/or time has been set and possibly changed.
         * @param view The picker associated with the dialog.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility with {@link java.util.Calendar}.
         * @param dayOfMonth The day of the month that was set.
         * @param hourOfDay The hour of day that was set.
         * @param minute The minute that was set.
         */
        void onTimeAndDateSet(TimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    // Private members

    private Calendar _calendar;
    private Calendar _now;
    private Calendar _later;
    private CustomTimeSetListener _outsideListener; // if null, dialog will be destroyed.
    private TimePickerDialog.OnTimeSetListener _timeListener;
    /**
     * Set by the dialog button and cleared after reporting, so onTimeSet passes a time on only
     * after a click.
     */
    private boolean _clicked = false;
    private Toast _toast = null;


    //
    //  Lifecycle methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is set only by newInstance and is not stored in the arguments. A fragment
        // the system recreates therefore has none and is dismissed.
        if(_outsideListener == null) {
            // Since we haven't been given a DateSet listener,
            // there is no reason for the dialog to exist at all, so we dismiss it:
            dismiss();
        }

        // The calendar is taken from the arguments.
        _calendar = (Calendar) getArguments().getSerializable(CALENDAR_KEY);

        _now = MainMenuFragment.validDateBegin();
        _later = MainMenuFragment.validDateEnd(getActivity());
        // Rounds up to the next 5-minute step: 10:02:30 becomes 10:05:00, and 10:05:00 stays.
        // Rounding _later down below keeps both bounds on the same grid.
        _now.setTimeInMillis(((_now.getTimeInMillis() + intervalMillis - 1) / intervalMillis) * intervalMillis);
        _later.setTimeInMillis((_later.getTimeInMillis() / intervalMillis) * intervalMillis);
        clampCalendar();

        _timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                // Only report the time once the user has clicked the dialog button.

                if(_clicked && _outsideListener != null) {
                    _clicked = false;
                    // Reports _calendar, not the picker values, because _calendar holds the
                    // snapped and clamped time, including a date that may have rolled.
                    _outsideListener.onTimeAndDateSet(view, _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar.get(Calendar.DAY_OF_MONTH), _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE));
                }
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create - use the stored calendar time as the default values for the picker

        return new TimePickerDialogFixedNougatSpinner(getActivity(), _timeListener, _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE),true) {
            // Adjusts the time to multiples of intervalMinutes.
            // _changing guards against the events triggered by our own updates of the picker.

            protected boolean _changing = false;

            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {
                if(_changing) {
                    return;
                }
                // If not called by a change in the _calendar

                // Store edge cases
                boolean edge = (minute == 59);

                // Set the minute as a multiple of intervalMinutes
                minute = (((minute % intervalMinutes) < (intervalMinutes / 2)) ? ((minute + intervalMinutes - 1) / intervalMinutes) : (minute / intervalMinutes)) * intervalMinutes;

                // Set the hour
                int currentHour = _calendar.get(Calendar.HOUR_OF_DAY);
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && edge && currentHour == hour) {
                    // Workaround for a timepicker bug before API 14
                    hour--;
                }

                int oldDay = _calendar.get(Calendar.DATE);
                // Moves by the nearest path within -12 to +11 hours. 23 to 0 gives +1, so hour 24
                // rolls into the next day. 0 to 23 gives -1, which goes to the previous day.
                currentHour += (hour - currentHour + 24 + 12) % 24 - 12; // Increase or decrease by the smalles possible amount
                _calendar.set(Calendar.MINUTE, minute);
                _calendar.set(Calendar.HOUR_OF_DAY, currentHour);
                clampCalendar();
                int newDay = _calendar.get(Calendar.DATE);
                if(oldDay != newDay) {
                    // The earlier toast is cancelled so quick changes don't queue several date
                    // messages.
                    if(_toast != null) {
                        _toast.cancel();
                    }
                    _toast = Toast.makeText(
                            getContext(), DateFormat.getDateInstance(DateFormat.FULL).format(_calendar.getTime()),
                            Toast.LENGTH_SHORT);
                    _toast.show();
                }

                // Writes the snapped and clamped value back. _changing makes the onTimeChanged
                // calls this triggers return at once.
                if(picker.getCurrentHour() != _calendar.get(Calendar.HOUR_OF_DAY)
                    || picker.getCurrentMinute() != _calendar.get(Calendar.MINUTE)) {
                    _changing = true;
                    picker.setCurrentHour(_calendar.get(Calendar.HOUR_OF_DAY));
                    picker.setCurrentMinute(_calendar.get(Calendar.MINUTE));
                    _changing = false;
                }
            }


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Must be set before super.onClick, which calls the OnTimeSetListener.
                _clicked = true;
                super.onClick(dialog, which);
            }
        };
    }


    //
    //  Class Methods
    //

    /**
     * Force calendar to stay between _now and _later.
     */
    private void clampCalendar() {
        if(_calendar.before(_now)) {
            _calendar.setTimeInMillis(_now.getTimeInMillis());
        } else if( _calendar.after(_later)) {
            _calendar.setTimeInMillis(_later.getTimeInMillis());
        }
    }


    // Provide an instance of the fragment

    public static TimeDialogFragment newInstance(int hourOfDay, int minute, CustomTimeSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        // The calendar goes into the arguments so it survives recreation. monthOfYear is 0-based,
        // as in Calendar.
        TimeDialogFragment d = new TimeDialogFragment();
        Bundle b = new Bundle();
        b.putSerializable(CALENDAR_KEY, new GregorianCalendar(year, monthOfYear, dayOfMonth, hourOfDay, minute));
        d.setArguments(b);
        d._outsideListener = listener;
        return d;
    }
}
