/*
 * Builds the detail screen for one order from its newest stored status. newInstance puts the
 * booking reference into the fragment arguments, and onCreateView reads it back, loads the newest
 * StatusObject through the shared database helper, and fills the title, message, driver and price
 * views. StatusState maps the numeric type kept in the database and sent in pushes to a symbol, a
 * message string and a finished flag. Nothing is saved on re-creation, because the arguments
 * already carry the reference.
 */
package dk.zalbenex.taxi.status;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.common.CommonFragment;

/**
 * Shows the newest status of one order.
 */
public class StatusDetailedFragment extends CommonFragment {

	private static final String BOOKREF_KEY = "bookref";

	/**
	 * Each constant holds its numeric type, the symbol shown before the booking reference, whether
	 * the state is finished, and the string resource for its message.
	 */
	public enum StatusState {
		STATE_UNKNOWN(0, "?", true, R.string.status_MessagesTypeUnknown),
		STATE_ORDER_REGISTERED(1, "\u2713", false, R.string.status_MessagesTypeOrderRegistered),
		STATE_SEARCHING_CAR(2, "\u2026", false, R.string.status_MessagesTypeSearchingCar),
		STATE_DRIVING_TOWARDS_CUSTOMER(3, "\u2192", false, R.string.status_MessagesTypeDrivingTowardsCustomer),
		STATE_ARRIVED_AT_PICKUP(4, "\u2691", false, R.string.status_MessagesTypeArrivedAtPickup),
		STATE_TAXIMETER_ON(5, "\u25b6", false, R.string.status_MessagesTypeTaximeterOn),
		STATE_TAXIMETER_OFF(6, "\u25a0", false, R.string.status_MessagesTypeTaximeterOff),
		STATE_ARRIVED_AT_DESTINATION(7, "\u2690", false, R.string.status_MessagesTypeArrivedAtDestination),
		STATE_PAYMENT_RECEIVED(8, "\u00a4", true, R.string.status_MessagesTypePaymentReceived),
		STATE_CANCELLED_BY_CUSTOMER(9, "\u2715", true, R.string.status_MessagesTypeCancelledByCustomer),
		STATE_CANCELLED_BY_DRIVER(10, "\u2715", true, R.string.status_MessagesTypeCancelledByDriver),
		STATE_CANCELLED_BY_BOOKING(11, "\u2715", true, R.string.status_MessagesTypeCancelledByBooking),
		STATE_RATE_DRIVER(12, "\u2605", true, R.string.status_MessagesTypeRateDriver),
		/**
		 * Not a finished state, and it reuses the unknown-status message, so a position update
		 * shows that text on this screen.
		 */
		STATE_NEW_GPS_POSITION(13, "\u2316", false, R.string.status_MessagesTypeUnknown);

		// Stored in the database as text and sent as a push's "type"
		public final int value;
		public final String symbol;
		// The finished states, which the status poll skips
		public final boolean canDelete;
		public final int message;

		StatusState(int value, String symbol, boolean canDelete, int message) {
			this.value = value;
			this.symbol = symbol;
			this.canDelete = canDelete;
			this.message = message;
		}

		// The state of that number; STATE_UNKNOWN for anything else
		public static StatusState fromValue(String value) {
			// Compares against the decimal text of each value, so "3" matches
			// STATE_DRIVING_TOWARDS_CUSTOMER, but "03" or " 3" fall through to STATE_UNKNOWN. Null
			// also falls through, because equals(null) is false.
			for (StatusState state : values()) {
				if (Integer.toString(state.value).equals(value)) {
					return state;
				}
			}
			return STATE_UNKNOWN;
		}
	}

	public static StatusDetailedFragment newInstance(String bookref) {
		StatusDetailedFragment fragment = new StatusDetailedFragment();
		Bundle args = new Bundle();
		args.putString(BOOKREF_KEY, bookref);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.status_detailed, group, false);
		String bookref = getArguments().getString(BOOKREF_KEY);

		// The helper is opened only for this one fetch and is closed again before any view is
		// filled.
		mDbHelper.open();
		StatusObject status = mDbHelper.fetchNewestStatusObject(bookref);
		mDbHelper.close();

		// A null type means the order has no status yet, and it is shown like an unknown one. The
		// title below adds the date only when it is positive: date 0 for B1 gives "? B1".
		StatusState state = status.getStatus_type() == null ? StatusState.STATE_UNKNOWN : status.getStatus_type();
		((TextView) view.findViewById(R.id.detail_title)).setText(state.symbol + " " + bookref
				+ (status.getDate() > 0 ? " " + status.getDateFormatted(true) : ""));
		((TextView) view.findViewById(R.id.detail_message)).setText(state.message);
		TextView driver = view.findViewById(R.id.detail_driver);
		// When data1 is empty, no driver line is written and the layout's own text stays.
		if (!TextUtils.isEmpty(status.getStatus_data1())) {
			driver.setText(getString(R.string.status_MapViewTaxiTitle) + " " + status.getStatus_data1());
		}
		TextView price = view.findViewById(R.id.detail_price);
		// data2 is shown as a price only for a payment, because in other states it holds the
		// latitude. For example, data2 "99" becomes "99" followed by the currency string.
		if (state == StatusState.STATE_PAYMENT_RECEIVED && !TextUtils.isEmpty(status.getStatus_data2())) {
			price.setText(status.getStatus_data2() + getString(R.string.currency));
		}
		makeTopbarNarrowerOnTablet(view);
		return view;
	}

	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
		// the booking reference is kept in the arguments
	}
}
