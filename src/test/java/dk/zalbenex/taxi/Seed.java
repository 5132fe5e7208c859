package dk.zalbenex.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import dk.zalbenex.taxi.database.DbAdapter;

/** Test helper: rows put in the app's database with SQL, and waiting on the main looper. */
public class Seed {

	public static void sql(String... statements) {
		new DbAdapter(RuntimeEnvironment.getApplication()).open().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("taxi.db").getPath(), null, 0);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		db.close();
	}

	// The first column of the first row, null when there is none
	public static String query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("taxi.db").getPath(), null, 0);
		try (android.database.Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	// An order with a pickup address; type null leaves it without status
	public static void order(String bookref, String url, long date, String type, String data1, String data2) {
		sql("INSERT INTO addresses (id_str, street, zip, city, latitude, longitude) VALUES ('" + bookref + "', 'Road " + bookref + "', '1000', 'Town', 55, 12)",
				"INSERT INTO orders (bookref, url, name, date, address_id) VALUES ('" + bookref + "', " + (url == null ? "NULL" : "'" + url + "'") + ", 'Trip " + bookref + "', " + date + ", last_insert_rowid())");
		if (type != null) {
			sql("INSERT INTO statuses (bookref, date, type, message, data1, data2, order_id) VALUES ('" + bookref + "', " + date + ", '" + type + "', '', '" + data1 + "', '" + data2 + "', 1)");
		}
	}

	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
