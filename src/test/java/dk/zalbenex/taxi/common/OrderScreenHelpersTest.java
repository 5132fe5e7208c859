/*
 * Robolectric tests for helpers of the order screens. They cover Direction's parsing of a routing
 * JSON reply, LocationGuesser's choice between cached fixes and favourite addresses, ZoomUtil's
 * zoom and centring of an osmdroid MapView, and TimeDialogFragment's snapping, clamping and single
 * report. route builds a one-leg reply with distance 1200 and duration 300, a chosen end address
 * and a chosen end latitude, starting from 55,12.
 */
package dk.zalbenex.taxi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.Seed;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.location.LocationGuesser;
import dk.zalbenex.taxi.mainmenu.MainMenu;

@RunWith(RobolectricTestRunner.class)
public class OrderScreenHelpersTest {

	private static String route(String endAddress, double endLat) {
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"end_address\":\"" + endAddress + "\",\"start_address\":\"s\",\"distance\":{\"value\":1200},"
				+ "\"duration\":{\"value\":300},\"end_location\":{\"lat\":" + endLat + ",\"lng\":12},\"start_location\":{\"lat\":55,\"lng\":12}}]}]}";
	}

	@Test
	public void directionTakesTheAddressOfANearbyRouteEnd() {
		Direction d = new Direction();
		// An end at 55.0005 near the queried 55,12 is accepted. Zip and city come from the second
		// comma-separated part, and the trailing country part is not used.
		assertTrue(d.passJSONObject(route("Road 1, 0123 Some Town, Land", 55.0005), 55, 12));
		assertEquals("0123 Some Town 55.0005", d.getAddress().zip + " " + d.getAddress().city + " " + d.getAddress().location.getLatitude());
		assertEquals(1200, d.getDistance(), 0);
		assertEquals(300, d.getDuration(), 0);
		// Rejected inputs: no routes, an end at 55.01 too far from the query, "Unnamed Road", a
		// zip with letters, an address without a zip part, and text that is not JSON. After each
		// one, zip is null and the location falls back to the queried point, 55.2.
		for (String bad : new String[]{"{\"status\":\"ZERO_RESULTS\",\"routes\":[]}", route("Road 1, 0123 Town", 55.01), route("Unnamed Road, 0123 Town", 55), route("Road 1, AB12 Town", 55), route("Road 1", 55), "{bad"}) {
			assertFalse(bad, d.passJSONObject(bad, 55.2, 12.2));
			assertNull(d.getAddress().zip);
			assertEquals(55.2, d.getAddress().location.getLatitude(), 0);
		}
	}

	/**
	 * An accuracy of 0 leaves the Location without an accuracy set.
	 */
	private static Location fix(double lat, long time, float accuracy) {
		Location l = MyAddress.locationOf(lat, 12);
		l.setTime(time);
		if (accuracy > 0) l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void locationGuesserPicksTheCacheAFreshFixOrAFavourite() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		// Expected trace: a fix without accuracy gives nothing. Accuracy 20 at 100000 is taken,
		// and 60 five seconds later still returns the cached 20. At 140000, accuracy 50 returns
		// nothing but is stored as location row 1, and 145000 returns that 50. The fixes at 160000
		// and 165000 return nothing.
		assertNull(LocationGuesser.updateLocation(db, fix(55, 1000, 0)).location);
		assertEquals(20, LocationGuesser.updateLocation(db, fix(55, 100000, 20)).location.getAccuracy(), 0);
		assertEquals(20, LocationGuesser.updateLocation(db, fix(55.1, 105000, 60)).location.getAccuracy(), 0);
		assertNull(LocationGuesser.updateLocation(db, fix(55, 140000, 50)).location);
		assertEquals(50, db.open().fetchLocationObject(1).getAccuracy(), 0);
		db.close();
		assertEquals(50, LocationGuesser.updateLocation(db, fix(55, 145000, 60)).location.getAccuracy(), 0);
		assertNull(LocationGuesser.updateLocation(db, fix(55, 160000, 80)).location);
		assertNull(LocationGuesser.updateLocation(db, fix(55, 165000, 90)).location);

		// Only 'near' and 'far' are favourites. 'other' lies nearer than 'far' but is not a
		// favourite, so it must never be guessed.
		Seed.sql("INSERT INTO addresses (id_str, latitude, longitude) VALUES ('near', 55.00054, 12), ('other', 55.0004, 12), ('far', 55.0009, 12)",
				"INSERT INTO favorites (id_str) VALUES ('near'), ('far')");
		LocationGuesser.Guess guess = LocationGuesser.updateLocation(db, fix(55, 200000, 30));
		assertEquals("near", guess.address.getId_str());
		// With a fix of accuracy 45 at 300000, no favourite address is expected.
		assertNull(LocationGuesser.updateLocation(db, fix(55, 300000, 45)).address);
	}

	@Test
	public void zoomUtilCentresAndFitsThePoints() {
		MainMenu activity = Robolectric.buildActivity(MainMenu.class).setup().get();
		MapView map = new MapView(activity);
		// Points 0.0899 degrees apart give zoom 10 on the unmeasured map. After a 1000x1000
		// measure and layout, the bounding box (north, east, south, west) gives zoom 13, centred
		// halfway at longitude 0.04495.
		ZoomUtil.zoomTo(map, new GeoPoint(0.0, 0.0), new GeoPoint(0.0, 0.0899));
		assertEquals(10, map.getZoomLevelDouble(), 0);
		map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 1000, 1000);
		ZoomUtil.zoomToBoundingBox(map, new org.osmdroid.util.BoundingBox(0.0, 0.0899, 0.0, 0.0));
		assertEquals(13, map.getZoomLevelDouble(), 0);
		assertEquals(0.04495, map.getMapCenter().getLongitude(), 5e-4);
	}

	@Test
	public void timeDialogSnapsClampsAndReportsOnce() {
		MainMenu activity = Robolectric.buildActivity(MainMenu.class).setup().get();
		final List<String> reported = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		// Starts tomorrow at 23:50. Moving to 23:51 snaps up to 23:55. 0:55 crosses midnight to
		// the next day and shows that full date as a toast. Moving down to 0:54 snaps to 0:50. One
		// positive click then reports the next day at 0:50, with Calendar's zero-based month.
		TimeDialogFragment f = TimeDialogFragment.newInstance(23, 50, (view, y, mo, d, h, mi) -> reported.add(y + "-" + mo + "-" + d + " " + h + ":" + mi),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		f.show(activity.getSupportFragmentManager(), TimeDialogFragment.NAME);
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog dialog = (TimePickerDialog) f.getDialog();
		TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
		dialog.onTimeChanged(picker, 23, 51);
		assertEquals("23:55", picker.getHour() + ":" + picker.getMinute());
		dialog.onTimeChanged(picker, 0, 55);
		c.add(Calendar.DATE, 1);
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime()), ShadowToast.getTextOfLatestToast());
		dialog.onTimeChanged(picker, 0, 54);
		assertEquals("0:50", picker.getHour() + ":" + picker.getMinute());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reported.size());
		assertEquals(c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DATE) + " 0:50", reported.get(0));

		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 30);
		// A date in 2100 is clamped to thirty days from now, with the minute rounded down to a
		// multiple of 5.
		TimeDialogFragment late = TimeDialogFragment.newInstance(12, 0, (view, y, mo, d, h, mi) -> reported.add(d + " " + h + ":" + mi), 2100, 0, 1);
		late.show(activity.getSupportFragmentManager(), "late");
		shadowOf(Looper.getMainLooper()).idle();
		((TimePickerDialog) late.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(end.get(Calendar.DATE) + " " + end.get(Calendar.HOUR_OF_DAY) + ":" + end.get(Calendar.MINUTE) / 5 * 5, reported.get(1));

		Calendar begin = Calendar.getInstance();
		// A date in 2000 is clamped to now rounded up to the next 5 minutes: 12:01:10 becomes
		// 12:05:00, while an exact 12:05:00 stays as it is.
		begin.setTimeInMillis((System.currentTimeMillis() + 299999) / 300000 * 300000);
		TimeDialogFragment early = TimeDialogFragment.newInstance(12, 0, (view, y, mo, d, h, mi) -> reported.add(d + " " + h + ":" + mi), 2000, 0, 1);
		early.show(activity.getSupportFragmentManager(), "early");
		shadowOf(Looper.getMainLooper()).idle();
		((TimePickerDialog) early.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(begin.get(Calendar.DATE) + " " + begin.get(Calendar.HOUR_OF_DAY) + ":" + begin.get(Calendar.MINUTE), reported.get(2));

		// Without a listener, the fragment is expected to be gone from the manager once the looper
		// has run.
		TimeDialogFragment orphan = TimeDialogFragment.newInstance(12, 0, null, 2100, 0, 1);
		orphan.show(activity.getSupportFragmentManager(), "orphan");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("orphan"));
	}
}
