/*
 * Tests the order status list on MainMenu: row text from seeded orders, background polling of
 * unfinished orders over HTTP, an unreachable server, opening details, and long-press deletion.
 * The polling test runs two servers. OrderServer listens on port 18089 and reads a temporary
 * bookings file, while an in-process HttpServer on a free port records request bodies. stopServers
 * shuts both down after each test. newestType reads the newest stored status back through
 * DbAdapter, so tests can check what polling wrote.
 */
package dk.zalbenex.taxi.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.Seed;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {

	/**
	 * Only the polling test sets the two fields; elsewhere they stay null, which stopServers
	 * checks for.
	 */
	private OrderServer server;
	private HttpServer own;

	@After
	public void stopServers() {
		if (server != null) server.stop();
		// A delay of 0 stops the server without waiting for open exchanges.
		if (own != null) own.stop(0);
	}

	private static MainMenu start() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/**
	 * Gives "title|ordertext|status" for the i-th child view of the list. The index counts
	 * laid-out children, not adapter positions.
	 */
	private static String row(MainMenu menu, int i) {
		View row = ((ListView) menu.findViewById(R.id.favorites_listview)).getChildAt(i);
		return ((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.ordertext)).getText()
				+ "|" + ((TextView) row.findViewById(R.id.status)).getText();
	}

	private static String newestType(String bookref) {
		// Each call opens its own adapter and closes it in finally, because Seed.until may call
		// this many times.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			StatusDetailedFragment.StatusState state = db.fetchNewestStatusObject(bookref).getStatus_type();
			// A newest status without a type gives null rather than a name.
			return state == null ? null : state.name();
		} finally {
			db.close();
		}
	}

	@Test
	public void listsEachOrderWithItsNewestStatus() {
		// The seeds are given in descending third argument, and the list is expected to show A, B,
		// C in that order. C has null status fields, and its row is expected as "?|?|?".
		Seed.order("A", null, 300, "3", "T42", "55.1");
		Seed.order("B", null, 200, "8", "", "120");
		Seed.order("C", null, 100, null, null, null);
		MainMenu menu = start();
		assertEquals(3, ((ListView) menu.findViewById(R.id.favorites_listview)).getCount());
		assertTrue(row(menu, 0), row(menu, 0).matches("\u2192 .*\\|Trip A\nRoad A, 1000 Town\\|.* - Taxi T42 - On its way to you"));
		assertTrue(row(menu, 1), row(menu, 1).endsWith(" - Payment received = 120 kr."));
		assertEquals("?|?|?", row(menu, 2));
		assertEquals(View.GONE, menu.findViewById(R.id.favorites_empty).getVisibility());
	}

	@Test
	public void pollsTheUnfinishedOrdersOncePerServer() throws Exception {
		Path bookings = Files.createTempFile("bookings", ".txt");
		// Each line is id,state,vehicle,taxameter,latitude,longitude. DONE is listed as cancelled,
		// yet it is expected to stay STATE_PAYMENT_RECEIVED.
		Files.write(bookings, "D1,arriving,T7,,55.2,12.2\nD2,findingCar,,,,\nDONE,cancelled,,,,\n".getBytes(StandardCharsets.UTF_8));
		// Orders seeded with a null URL are expected to be polled here, since D1 takes its
		// arriving state from this file.
		server = new OrderServer(18089, bookings);
		List<String> ownRequests = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back when OWN is seeded.
		own = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		own.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] b = new byte[4096];
				// Reads the request body until read returns -1 at its end.
				for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
			}
			ownRequests.add(body.toString("UTF-8"));
			// The fixed reply reports OWN as withCustomer, which the test expects to be stored as
			// STATE_TAXIMETER_ON.
			byte[] reply = "<R><Answer code=\"0\"><OrderStatusList><OrderStatus><OrderIdentification id=\"OWN\"/><Status state=\"withCustomer\"/></OrderStatus></OrderStatusList></Answer></R>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		own.start();
		Seed.order("D1", null, 400, null, null, null);
		Seed.order("D2", null, 300, "1", "", "");
		Seed.order("OWN", "http://localhost:" + own.getAddress().getPort() + "/", 200, "2", "", "");
		Seed.order("DONE", null, 100, "8", "", "90");

		MainMenu menu = start();
		// The updates arrive asynchronously, so both D1 and OWN are awaited before the checks
		// below.
		Seed.until(() -> "STATE_DRIVING_TOWARDS_CUSTOMER".equals(newestType("D1")) && "STATE_TAXIMETER_ON".equals(newestType("OWN")));
		assertEquals("STATE_SEARCHING_CAR", newestType("D2"));
		assertEquals("STATE_PAYMENT_RECEIVED", newestType("DONE"));
		// One request to this server holding OWN and not D1 shows the polling is grouped by
		// server: each server is asked once, for its own orders only.
		assertEquals(1, ownRequests.size());
		assertTrue(ownRequests.get(0).contains("id=\"OWN\"") && !ownRequests.get(0).contains("D1"));
		// The list row for D1 also refreshes asynchronously, so it is awaited as well.
		Seed.until(() -> row(menu, 0).endsWith("Taxi T7 - On its way to you"));
	}

	@Test
	public void anUnreachableServerLeavesTheListAsItWas() throws Exception {
		// The test treats this URL as unreachable. After 500 ms both the row text and the stored
		// status must be unchanged.
		Seed.order("X", "http://localhost:9/", 100, "1", "", "");
		MainMenu menu = start();
		String before = row(menu, 0);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, row(menu, 0));
		assertEquals("STATE_ORDER_REGISTERED", newestType("X"));
	}

	@Test
	public void aTapOrTheDetailsIconOpensTheOrdersDetails() {
		Seed.order("A", null, 200, "3", "T42", "55.1");
		Seed.order("B", null, 100, "8", "", "120");
		MainMenu menu = start();
		ListView list = menu.findViewById(R.id.favorites_listview);
		list.performItemClick(list.getChildAt(1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) menu.findViewById(R.id.detail_title)).getText().toString().startsWith("\u00a4 B "));
		assertEquals("120 kr.", ((TextView) menu.findViewById(R.id.detail_price)).getText().toString());

		menu.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The list is looked up again after back navigation instead of reusing the old reference.
		list = menu.findViewById(R.id.favorites_listview);
		// The details icon on row 0 opens order A, whose driver is expected to read "Taxi T42".
		list.getChildAt(0).findViewById(R.id.details).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Taxi T42", ((TextView) menu.findViewById(R.id.detail_driver)).getText().toString());
	}

	@Test
	public void aLongPressDeletesOnlyThatFinishedOrder() {
		Seed.order("ACTIVE", null, 300, "3", "T1", "");
		Seed.order("NEW", null, 250, null, null, null);
		Seed.order("PAID", null, 200, "8", "", "50");
		Seed.order("GONE", null, 100, "9", "", "");
		MainMenu menu = start();
		ListView list = menu.findViewById(R.id.favorites_listview);
		// ACTIVE and NEW sit at positions 0 and 1. Long-pressing either must add no fragment
		// tagged "choicedialog".
		for (int active = 0; active < 2; active++) {
			// The listener is called directly with the child view, its position and id 0.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(active), active, 0);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(menu.getSupportFragmentManager().findFragmentByTag("choicedialog"));
		}
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("choicedialog")).getDialog();
		assertEquals("Delete the order", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
		assertTrue(row(menu, 2).startsWith("\u2715"));
		assertFalse(dialog.isShowing());
	}
}
