/*
 * Shows an AlertDialog whose rows come from a string-array resource. The request code, the array
 * and the selection index are kept in the fragment arguments, and the listener given at creation
 * receives the result.
 */
package dk.zalbenex.taxi.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Offers the items of an array resource; picking one reports the request code and the selection
 * index given to newInstance.
 */
public class ChoiceDialogFragment extends DialogFragment {

	public interface OnSelectionListener {
		void onOptionSelected(int requestCode, int selectionIndex);

		void onOptionSelected(int requestCode, String selection);
	}

	private static final String REQUEST_CODE_KEY = "requestCode";
	private static final String ARRAY_KEY = "array";
	private static final String SELECTION_KEY = "selection";

	/**
	 * Set only by newInstance; onClick checks it for null before reporting.
	 */
	private OnSelectionListener _listener;

	/**
	 * requestCode lets one listener tell several dialogs apart, and arrayResId names the
	 * string-array whose items become the rows.
	 */
	public static ChoiceDialogFragment newInstance(int requestCode, int arrayResId, int selectionIndex, OnSelectionListener listener) {
		ChoiceDialogFragment fragment = new ChoiceDialogFragment();
		Bundle args = new Bundle();
		args.putInt(REQUEST_CODE_KEY, requestCode);
		args.putInt(ARRAY_KEY, arrayResId);
		args.putInt(SELECTION_KEY, selectionIndex);
		fragment.setArguments(args);
		fragment._listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments survive recreation by the system, so the dialog can be rebuilt from them
		// alone.
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setItems(args.getInt(ARRAY_KEY), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_listener != null) {
							_listener.onOptionSelected(args.getInt(REQUEST_CODE_KEY), args.getInt(SELECTION_KEY));
						}
					}
				})
				.create();
	}
}
