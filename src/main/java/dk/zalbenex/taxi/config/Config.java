package dk.zalbenex.taxi.config;

/**
 * Build-time feature switches and settings for this app.
 */
public abstract class Config {

	// -- -- debugging -- -- debugging -- -- debugging -- -- debugging -- -- debugging -- //
	public static final boolean DEBUG = false;


	// -- -- account -- -- account -- -- account -- -- account -- //
	public static final boolean FEATURE_ACCOUNT = true;
	// -- whether the account login is shown when the app is started:
	public static final boolean FORCE_ACCOUNT_LOGIN_AT_START = false;
	/**
	 * Like the other static final primitives and strings here, this is a compile-time constant
	 * copied into every class that reads it, so a change needs those classes rebuilt as well.
	 */
	public static final String EPAY = "";

	// --- -- Phone Numbers -- -- --- -- Phone Numbers -- -- --- -- Phone Numbers -- -- --- -- Phone Numbers -- -- --//
	public static final int MAX_PHONE_DIGITS = 15;

	// --- -- facebook -- -- --- -- facebook -- -- --- -- facebook -- -- --- -- facebook -- -- --- //
	public static final boolean FACEBOOK = false;

	// --- -- geocoding -- -- --- //
	public static final String GEOCODING_LANGUAGE = null; // -- leave out the language preference from the geocoding request
	public static final boolean MAX_PEOPLE_IN_ORDER_BUTTON = false;

	// --- -- maps -- -- --- //
	public static final boolean MAP_IS = true;
	public static final boolean HERE_COM_TEST_SERVER = false;

	// -- order history & status view -- //
	public static final boolean FEATURE_WRITE_DRIVER = true;
	public static final boolean FEATURE_RATE_DRIVER = true;
	public static final boolean FEATURE_SEND_RECEIPT = true;
	public static final boolean FEATURE_STATUS = true;


	// --- -- reference and project numbers -- -- //
	public static final boolean FEATURE_REFERENCE = false;
	public static final boolean FEATURE_PROJECT = false;

	// --- -- addresses in the order screen
	public static final boolean FEATURE_DESTINATION_ADDRESS = false;
	public static final boolean FEATURE_UNKNOWN_ADDRESS = true;

	// --- -- eurobonus
	public static final boolean FEATURE_EUROBONUS = false;

	// --- -- fixed price
	public static final boolean FEATURE_FIXED_PRICE = false;
	public static final boolean CUSTOM_ATTRIBUTES_USE_CODE = true;


	// -- -- list of attributes -- -- list of attributes -- -- list of attributes -- -- list of attributes -- //
	public static final StdAttribute[] ATTRIBUTE_LIST = {
			StdAttribute.FourPeople, StdAttribute.StationWagon, StdAttribute.SixPeople, StdAttribute.SevenPeople, StdAttribute.EightPeople
	};


	// -- -- layout
	public static final boolean TWO_COLUMN_LAYOUT = false;

	// -- -- tablet -- -- tablet -- -- tablet -- -- tablet -- -- tablet -- -- tablet -- //
	public static final boolean TABLET = false;

	// -- do not fetch the phone list
	public static final boolean DO_NOT_FETCH_PHONE_LIST = false;

	public static final String TABLET_HASH = "";

	public static final String OSM_EMAIL_IDENTIFIER = "taxiapp@mail.example";

	// -- -- init values for ordering
	public static final int TIME_BEFORE_RESERVATION = 0;
	public static final int PROJECT_NUMBER_MAX_LENGTH = 40;
	public static final int REFERENCE_NUMBER_MAX_LENGTH = 40;
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


	public static final boolean USE_OPTIONS = true;
	public static final boolean USE_GOOGLE_MAPS = false;
	/**
	 * Not final, unlike its neighbours: it can be changed at run time, the change is seen by the
	 * whole process, and readers are not given a copied value.
	 */
	public static int TIME_PICKER_INTERVAL_FOR_RESERVATION = 0;
	public static final String GCM_DISPLAY_MESSAGE_ACTION =
			"dk.pelvovia.Taxi.DISPLAY_MESSAGE";

	// -- -- hotel app -- -- //
	public static final boolean HOTEL_APP = false;
	/**
	 * Also not final, so both hotel language values are shared mutable state for the whole
	 * process.
	 */
	public static   String HOTEL_APP_PRIMARY_LANGUAGE = "";
	public static   String HOTEL_APP_ALTERNATIVE_LANGUAGE = "";


	// -- -- HERE.COM -- -- HERE.COM -- -- HERE.COM -- -- HERE.COM -- -- HERE.COM -- -- HERE.COM -- -- //
	public static final String HERE_COM_COUNTRY = null;
	/**
	 * The HERE.COM credentials are null rather than empty, so readers must handle null.
	 */
	public static final String HERE_COM_APP_ID = null;
	public static final String HERE_COM_APP_CODE = null;
	/**
	 * final fixes only the array reference; its elements can still be replaced at run time.
	 */
	public static final String[] APP_COUNTRIES_LIST = new String[]{"IS"};


	// -- -- SMS configuration -- -- //
	public static final boolean CONFIGURABLE_SMS_ARRIVAL = false;
	/**
	 * Each DEFAULT_ value sits beside the CONFIGURABLE_ switch for the same SMS option.
	 */
	public static final boolean DEFAULT_SMS_ARRIVAL = true;
	public static final boolean CONFIGURABLE_SMS_CONFIRMATION = false;
	public static final boolean DEFAULT_SMS_CONFIRMATION = false;

}
