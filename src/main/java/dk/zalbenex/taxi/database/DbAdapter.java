/*
 * Wraps the app's SQLite database: schema creation, a single config row, orders with their
 * statuses, a single app-rate row, locations by id, and addresses with favourites. Callers wrap
 * their work in open and close. Every query uses mDb, which is null before the first open and
 * again after the last close. Orders link to statuses by bookref and to an address by address_id,
 * and fetchStatusList joins them in Java.
 */
package dk.zalbenex.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import org.osmdroid.util.GeoPoint;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.AppRateObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database. open() and close() may nest: the database is closed when the last
 * open is closed.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "taxi.db";
	/**
	 * The helper stores this as the SQLite user_version, which getConfigVersion returns. It is
	 * also written as the first app-rate version.
	 */
	private static final int DATABASE_VERSION = 1;
	// A status request is sent at most once within this many milliseconds
	private static final long STATUS_REQUEST_INTERVAL = 5000;

	/**
	 * Run in order by onCreate. The two inserts create the config row and the app-rate row with
	 * _id 1, which every config and app-rate update targets with "_id = 1", so those updates
	 * always find a row. App rate starts at state -1 and date 0.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE config (_id INTEGER PRIMARY KEY, name TEXT, phone TEXT, pushid TEXT, device_id TEXT, facebook_id TEXT, email TEXT, birthday TEXT, gender TEXT, status_request INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookref TEXT NOT NULL, url TEXT, name TEXT, date INTEGER, address_id INTEGER)",
		"CREATE TABLE addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_str TEXT, street TEXT, zip TEXT, city TEXT, latitude REAL, longitude REAL)",
		"CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_str TEXT NOT NULL)",
		"CREATE TABLE statuses (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookref TEXT, date INTEGER, type TEXT, message TEXT, data1 TEXT, data2 TEXT, data3 TEXT, order_id INTEGER)",
		"CREATE TABLE location (_id INTEGER PRIMARY KEY, provider TEXT, latitude REAL, longitude REAL, accuracy REAL, time INTEGER)",
		"CREATE TABLE apprate (_id INTEGER PRIMARY KEY, version INTEGER, state INTEGER, date INTEGER)",
		"INSERT INTO config (_id) VALUES (1)",
		"INSERT INTO apprate (_id, version, state, date) VALUES (1, " + DATABASE_VERSION + ", -1, 0)"
	};

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database does not exist yet.
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	/**
	 * Counts the open calls not yet matched by a close.
	 */
	private int mOpenCount = 0;

	public DbAdapter(Context context) {
		mHelper = new DatabaseHelper(context.getApplicationContext());
	}

	public DbAdapter open() {
		// Only the first open gets the database. For example, open, open, close leaves it open
		// with a count of 1, and a second close shuts it.
		if (mOpenCount++ == 0) {
			mDb = mHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		// A close with no matching open is ignored instead of pushing the count below zero.
		if (mOpenCount > 0 && --mOpenCount == 0) {
			mHelper.close();
			mDb = null;
		}
	}

	// -- config

	private String getConfigString(String column) {
		try (Cursor c = mDb.query("config", new String[]{column}, "_id = 1", null, null, null, null)) {
			// Returns null when the row is missing or the column is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private void setConfig(ContentValues values) {
		// All config lives in the single row with _id 1 that the schema creates.
		mDb.update("config", values, "_id = 1", null);
	}

	private void setConfigString(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		setConfig(values);
	}

	public String getConfigName() {
		return getConfigString("name");
	}

	public void setConfigName(String name) {
		setConfigString("name", name);
	}

	public String getConfigPhone() {
		return getConfigString("phone");
	}

	public void setConfigPhone(String phone) {
		setConfigString("phone", phone);
	}

	public void setConfigPushid(String pushid) {
		setConfigString("pushid", pushid);
	}

	// The database's version
	public int getConfigVersion() {
		// This is the database schema version, not the app's version.
		return mDb.getVersion();
	}

	public void updateFacebook(String deviceId, String facebookId, String email, String birthday, String gender) {
		ContentValues values = new ContentValues();
		values.put("device_id", deviceId);
		values.put("facebook_id", facebookId);
		values.put("email", email);
		values.put("birthday", birthday);
		values.put("gender", gender);
		setConfig(values);
	}

	// True when no status request went out in the last few seconds; then now is recorded
	public boolean checkAndUpdateShouldRequestStatus() {
		long now = System.currentTimeMillis();
		// The column is NOT NULL DEFAULT 0, so a fresh database parses "0" and the first check
		// passes.
		long last = Long.parseLong(getConfigString("status_request"));
		// Example with the 5000 ms interval: last 1000 and now 4000 gives false. Now 7000 gives
		// true and stores 7000. A stored time later than now fails last <= now, so the check
		// passes and the time is reset.
		if (last <= now && now - last < STATUS_REQUEST_INTERVAL) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("status_request", now);
		setConfig(values);
		return true;
	}

	// -- orders and statuses

	public long fetchOrder_id(String bookref) {
		try (Cursor c = mDb.rawQuery("SELECT _id FROM orders WHERE bookref = ?", new String[]{bookref})) {
			// 0 means not found; AUTOINCREMENT ids start at 1, so 0 never matches a real order.
			return c.moveToFirst() ? c.getLong(0) : 0;
		}
	}

	/**
	 * The column order matters: orderFrom reads indexes 0 to 3 and fetchStatusList reads
	 * address_id at index 4. Orders with the same date put the newest row first.
	 */
	private static final String ORDERS_BY_DATE = "SELECT bookref, url, name, date, address_id FROM orders ORDER BY date DESC, _id DESC";

	private static OrderObject orderFrom(Cursor c) {
		return new OrderObject(c.getString(0), c.getString(1), c.getString(2), c.getLong(3));
	}

	// Newest first
	public List<OrderObject> fetchOrdersSortedByDate() {
		List<OrderObject> list = new ArrayList<OrderObject>();
		try (Cursor c = mDb.rawQuery(ORDERS_BY_DATE, null)) {
			while (c.moveToNext()) {
				list.add(orderFrom(c));
			}
		}
		return list;
	}

	// An entry per order, newest first, with its pickup address and newest status
	public List<StatusListObject> fetchStatusList() {
		List<StatusListObject> list = new ArrayList<StatusListObject>();
		try (Cursor c = mDb.rawQuery(ORDERS_BY_DATE, null)) {
			while (c.moveToNext()) {
				OrderObject order = orderFrom(c);
				StatusObject status = fetchNewestStatusObject(order.getOrderBookref());
				// An order with no stored address gets an empty AddressObject with id 0. An order
				// with no statuses gets a null status, found through the null type that
				// fetchNewestStatusObject returns.
				list.add(new StatusListObject(order, fetchAddressObject(c.getLong(4)),
						status.getStatus_type() == null ? null : status));
			}
		}
		return list;
	}

	// Deletes the order and its statuses; returns the new status list
	public List<StatusListObject> deleteOrder(String bookref) {
		// Statuses go first, then the order. Both match on bookref, so every row with that bookref
		// is removed.
		mDb.delete("statuses", "bookref = ?", new String[]{bookref});
		mDb.delete("orders", "bookref = ?", new String[]{bookref});
		return fetchStatusList();
	}

	// Never null: date 0 and type null when the order has no status
	public StatusObject fetchNewestStatusObject(String bookref) {
		// "Newest" means last inserted, by _id, not by the date column.
		try (Cursor c = mDb.rawQuery("SELECT date, type, data1, data2 FROM statuses WHERE bookref = ? ORDER BY _id DESC LIMIT 1", new String[]{bookref})) {
			if (c.moveToFirst()) {
				return new StatusObject(c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
			}
		}
		return new StatusObject(0, null, null, null);
	}

	public long createStatusObject(String bookref, long date, String type, String message, String data1, String data2, String data3, long order_id) {
		ContentValues values = new ContentValues();
		values.put("bookref", bookref);
		values.put("date", date);
		values.put("type", type);
		values.put("message", message);
		values.put("data1", data1);
		values.put("data2", data2);
		values.put("data3", data3);
		values.put("order_id", order_id);
		// insert returns the new row id, or -1 on failure.
		return mDb.insert("statuses", null, values);
	}

	// -- app rate

	public AppRateObject fetchAppRateObject(long id) {
		try (Cursor c = mDb.rawQuery("SELECT version, state, date FROM apprate WHERE _id = ?", new String[]{Long.toString(id)})) {
			// Returns null when no row has that id; the schema creates only id 1.
			return c.moveToFirst() ? new AppRateObject(c.getInt(0), c.getInt(1), c.getLong(2)) : null;
		}
	}

	public void updateAppRate(int version, int state, long date) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("state", state);
		values.put("date", date);
		mDb.update("apprate", values, "_id = 1", null);
	}

	// -- location

	// An empty Location of time 0 when none is stored
	public Location fetchLocationObject(long id) {
		Location location = new Location("");
		try (Cursor c = mDb.rawQuery("SELECT provider, latitude, longitude, accuracy, time FROM location WHERE _id = ?", new String[]{Long.toString(id)})) {
			if (c.moveToFirst()) {
				location.setProvider(c.getString(0));
				location.setLatitude(c.getDouble(1));
				location.setLongitude(c.getDouble(2));
				// A NULL accuracy is stored when the saved location had none, and it leaves
				// hasAccuracy false.
				if (!c.isNull(3)) {
					location.setAccuracy(c.getFloat(3));
				}
				location.setTime(c.getLong(4));
			}
		}
		return location;
	}

	public void updateLocation(long id, Location location) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("provider", location.getProvider());
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
		values.put("time", location.getTime());
		// replace inserts the row or overwrites the one with that _id, so each id holds exactly
		// one location.
		mDb.replace("location", null, values);
	}

	// -- addresses and favourites

	private static AddressObject addressFrom(Cursor c) {
		// The indexes follow ADDRESS_COLUMNS: 1 is id_str, 2 street, 3 zip, 4 city, and 5 and 6
		// the coordinates. A NULL coordinate reads as 0.
		MyAddress address = MyAddress.fromUnknownStreet(c.getString(3), c.getString(4), MyAddress.locationOf(c.getDouble(5), c.getDouble(6)));
		address.street = c.getString(2);
		return new AddressObject(c.getLong(0), c.getString(1), address);
	}

	private static final String ADDRESS_COLUMNS = "SELECT _id, id_str, street, zip, city, latitude, longitude FROM addresses";

	private AddressObject fetchAddressObject(long id) {
		try (Cursor c = mDb.rawQuery(ADDRESS_COLUMNS + " WHERE _id = ?", new String[]{Long.toString(id)})) {
			// A missing id gives an empty address with id 0 instead of null, so callers need no
			// null check.
			return c.moveToFirst() ? addressFrom(c) : new AddressObject(0, null, new MyAddress());
		}
	}

	// The addresses within the radius of the point
	public List<AddressObject> fetchAddressObjectList(GeoPoint point, float radiusMetres) {
		List<AddressObject> list = new ArrayList<AddressObject>();
		try (Cursor c = mDb.rawQuery(ADDRESS_COLUMNS, null)) {
			while (c.moveToNext()) {
				// Reads every address row and filters in Java by distance in metres. An address
				// exactly on the radius counts as inside.
				if (point.distanceToAsDouble(new GeoPoint(c.getDouble(5), c.getDouble(6))) <= radiusMetres) {
					list.add(addressFrom(c));
				}
			}
		}
		return list;
	}

	// The favourite's address, or null when that address is no favourite
	public AddressObject fetchFavoritObject(String id_str) {
		// The subquery makes an address that exists but is not in favorites return null.
		try (Cursor c = mDb.rawQuery(ADDRESS_COLUMNS + " WHERE id_str = ? AND id_str IN (SELECT id_str FROM favorites)", new String[]{id_str})) {
			return c.moveToFirst() ? addressFrom(c) : null;
		}
	}
}
