package dk.zalbenex.taxi.mainmenu;

import android.content.Context;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.config.Config;

import java.util.Calendar;

/**
 * The base of the order screen: the times that a booking may be made for.
 */
public abstract class MainMenuFragment extends CommonFragment {

	// The first time a booking may be made for
	public static Calendar validDateBegin() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, Config.TIME_BEFORE_RESERVATION);
		return calendar;
	}

	// The last time a booking may be made for
	public static Calendar validDateEnd(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, context.getResources().getInteger(R.integer.preorder_max_days));
		return calendar;
	}
}
