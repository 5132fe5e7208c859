/*
 * Wraps the numeric answer code of a reply, the user-facing message for it, and a list of code and
 * subcode error pairs. Code and Error tie each constant to a message resource, and isError looks
 * at both the code and the list.
 */
package dk.pelvovia.protocol;

import android.content.Context;

import dk.pelvovia.Taxi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer code of an order server's reply, its message and its errors.
 */
public class AnswerCode {

	public enum Code {
		OK(R.string.answer_ok),
		ERROR(R.string.answer_error);

		public final int message;

		Code(int message) {
			this.message = message;
		}
	}

	public enum Error {
		UNKNOWN_ERROR(R.string.error_unknown),
		INVALID_REQUEST(R.string.error_invalid_request),
		UNKNOWN_ORDER(R.string.error_unknown_order),
		INVALID_PHONE(R.string.error_invalid_phone),
		NO_CAR(R.string.error_no_car);

		public final int message;

		Error(int message) {
			this.message = message;
		}
	}

	/**
	 * The constructor indexes codes by the numeric code, so each Code's wire value is its ordinal:
	 * 0 is OK and 1 is ERROR.
	 */
	public static final Code[] codes = Code.values();
	public static final Error[] errors = Error.values();

	public static class ErrorValues {
		public final int code;
		public final int subcode;

		ErrorValues(int code, int subcode) {
			this.code = code;
			this.subcode = subcode;
		}
	}

	private final int _code;
	private String _message;
	private final List<ErrorValues> _errors = new ArrayList<ErrorValues>();

	public AnswerCode(Context context, long code) {
		_code = (int) code;
		// Checks the range before indexing. Code 1 gives ERROR's message, while -1 or 7 fall back
		// to answer_unknown instead of throwing. _code keeps the raw value either way.
		_message = context.getString(code >= 0 && code < codes.length ? codes[(int) code].message : R.string.answer_unknown);
	}

	public void setMessage(String message) {
		_message = message;
	}

	public String getMessage() {
		return _message;
	}

	public void addError(Context context, long code, long subcode) {
		_errors.add(new ErrorValues((int) code, (int) subcode));
	}

	// Any code but OK, or any error, is an error
	public boolean isError() {
		// OK's ordinal is 0, so only code 0 with an empty error list counts as success.
		return _code != Code.OK.ordinal() || !_errors.isEmpty();
	}

	public int getCode() {
		return _code;
	}

	/**
	 * Returns the list itself, so errors a caller adds here also change isError.
	 */
	public List<ErrorValues> getErrors() {
		return _errors;
	}
}
