/*
 * Tests OrderReply under Robolectric by wrapping an XML fragment in a Reply root, parsing it with
 * the platform DOM builder and reading the result. One test reads every field of a full answer and
 * round-trips an Attribute and a FixedPrice through one Parcel. Another checks the defaults when
 * there is no Answer element, including that no database file is created. A third checks answer
 * codes and error lists. The last seeds orders through Seed and checks which statuses an
 * OrderStatusList stores.
 */
package dk.pelvovia.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import dk.zalbenex.taxi.Seed;

@RunWith(RobolectricTestRunner.class)
public class OrderReplyTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Callers pass only the inner XML; the Reply root is added here, and the text is encoded as
	 * UTF-8 before parsing.
	 */
	private OrderReply reply(String xml) throws Exception {
		return new OrderReply(context, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<Reply>" + xml + "</Reply>").getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void readsEveryFieldOfAFullReply() throws Exception {
		OrderReply r = reply("<TlgIdentification seqNum=\"42\"/><Answer code=\"0\"><OrderIdentification id=\"B7\"/>"
				+ "<Status vehicleId=\"T3\"/><Location gpsRef=\"g1\" latitude=\"55.5\" longitude=\"12.5\" timestamp=\"2026-01-02T03:04:05\"/>"
				+ "<Redirect url=\"http://r\"/><UrlProvider url=\"http://p\"/><ProviderList><Provider name=\"Cab\" phoneNum=\"70\"/></ProviderList>"
				+ "<Personal><Name firstName=\"Ann\" lastName=\"Lee\"/><EMail primary=\"a@b\"/></Personal>"
				+ "<Settings><Layout id=\"4\" name=\"big\"/><Preorder maxDays=\"9\"/></Settings>"
				+ "<AccountList><Account num=\"A1\" checked=\"true\" departmentMin=\"2\" departmentMax=\"5\"/></AccountList>"
				+ "<AttributeList><Attribute code=\"VAN\" checked=\"TRUE\"/><Attribute code=\"P4\" name=\"Four\" checked=\"yes\"/></AttributeList>"
				+ "<FavoriteList timestamp=\"2026-01-02T00:00:00\"><Favorite id=\"f\" name=\"Home\" phoneNum=\"1\" phoneDisplay=\"01\" smallImage=\"i\" layout=\"l\"/></FavoriteList>"
				+ "<Price amount=\"12.50\" discount=\"1\" action=\"buy\" hash=\"h\"/></Answer>");
		assertEquals("T3", r.getVehicleId());
		// Latitude and longitude are compared as the text they come back as.
		assertEquals("g1|55.5|12.5", r.getGPSRef() + "|" + r.getLatitude() + "|" + r.getLongitude());
		// The expected value parses the same pattern in the JVM's default zone and divides by
		// 1000, so the getter is expected to return seconds in local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse("2026-01-02T03:04:05").getTime() / 1000, r.getGPSTimeStamp());
		assertEquals(42, r.getTlgIdentificationSeqNum());
		assertEquals("B7", r.getOrderID());
		assertEquals("http://r|http://p", r.getRedirectUrl() + "|" + r.getUrlProvider());
		assertEquals("Cab 70", r.getProviderList().get(0).name + " " + r.getProviderList().get(0).phoneNum);
		assertEquals("Ann Lee a@b", r.getPersonal().firstName + " " + r.getPersonal().lastName + " " + r.getPersonal().email);
		assertEquals("4 big 9", r.getSettings().layoutId + " " + r.getSettings().layoutName + " " + r.getSettings().preorderMaxDays);
		OrderReply.Account account = r.getAccountList().get(0);
		// The account has no name attribute, and its name is expected to equal its num, A1.
		assertEquals("A1 A1 true 2 5", account.name + " " + account.num + " " + account.checked + " " + account.departmentMin + " " + account.departmentMax);
		// "TRUE" counts as checked, while "yes" for P4 does not. VAN, which has no name, is
		// expected to use its code as the name.
		assertEquals("VAN true", r.getAttributeList().get(0).name + " " + r.getAttributeList().get(0).checked);
		assertEquals("Four false", r.getAttributeList().get(1).name + " " + r.getAttributeList().get(1).checked);
		assertEquals("Favorite{id=\"f\",name=\"Home\",phoneNum=\"1\",phoneDisplay=\"01\",smallImage=\"i\",layout=\"l\"}", r.getFavoriteList().get(0).toString());
		// The FavoriteList timestamp is expected at midnight of its day.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-01-02"), r.getFavoriteListDate());
		assertEquals("12.50", r.getPrice().amountLocalised());

		// Both objects go into one parcel back to back, and after rewinding they must be read in
		// the same order, or the second read would start inside the first object's data.
		Parcel p = Parcel.obtain();
		r.getAttributeList().get(0).writeToParcel(p, 0);
		r.getPrice().writeToParcel(p, 0);
		p.setDataPosition(0);
		OrderReply.Attribute attribute = OrderReply.Attribute.CREATOR.createFromParcel(p);
		OrderReply.FixedPrice price = OrderReply.FixedPrice.CREATOR.createFromParcel(p);
		assertEquals("VAN VAN true", attribute.code + " " + attribute.name + " " + attribute.checked);
		assertEquals("12.50 1 buy h", price.amount + " " + price.discount + " " + price.action + " " + price.hash);
	}

	@Test
	public void aReplyWithoutAnswerGivesTheDefaultsAndTouchesNoDatabase() throws Exception {
		OrderReply r = reply("<OrderStatusList/>");
		// Without an Answer, the string getters give empty text and the numeric ones give 0.
		assertEquals("||||0|0", r.getVehicleId() + "|" + r.getGPSRef() + "|" + r.getOrderID() + "|" + r.getLatitude() + "|" + r.getGPSTimeStamp() + "|" + r.getTlgIdentificationSeqNum());
		assertNull(r.getRedirectUrl());
		assertNull(r.getUrlProvider());
		assertNull(r.getPersonal().email);
		// Default settings are layout 0 named "normal" and preorderMaxDays -1.
		assertEquals("0 normal -1", r.getSettings().layoutId + " " + r.getSettings().layoutName + " " + r.getSettings().preorderMaxDays);
		assertTrue(r.getProviderList().isEmpty() && r.getAccountList().isEmpty() && r.getFavoriteList().isEmpty() && r.getAttributeList().isEmpty());
		assertNull(r.getFavoriteListDate());
		assertNull(r.getPrice().amount);
		assertNull(r.getPrice().amountLocalised());
		AnswerCode code = r.getAnswerCode();
		// A missing Answer gives code -1, which counts as an error and carries the unknown-answer
		// message.
		assertEquals(-1, code.getCode());
		assertTrue(code.isError());
		assertEquals("Unknown answer from the order server", code.getMessage());
		// Parsing alone must not create the app's database file.
		assertFalse(context.getDatabasePath("taxi.db").exists());
	}

	@Test
	public void answerCodeCarriesItsMessageAndErrors() throws Exception {
		AnswerCode ok = reply("<Answer code=\"0\"/>").getAnswerCode();
		assertFalse(ok.isError());
		assertEquals("OK", ok.getMessage());
		// The second Error has no attributes, and the next assertion expects both of its fields to
		// be -1.
		AnswerCode error = reply("<Answer code=\"1\"><Presentation message=\"Call us\"/><ErrorList><Error code=\"3\" subcode=\"2\"/><Error/></ErrorList></Answer>").getAnswerCode();
		assertTrue(error.isError());
		assertEquals(1, error.getCode());
		assertEquals("Call us", error.getMessage());
		assertEquals("3/2 -1/-1", error.getErrors().get(0).code + "/" + error.getErrors().get(0).subcode + " " + error.getErrors().get(1).code + "/" + error.getErrors().get(1).subcode);
		// codes and errors are arrays indexed by the numeric code, so index 1 and index 2 are
		// named.
		assertEquals("ERROR UNKNOWN_ORDER", AnswerCode.codes[1].name() + " " + AnswerCode.errors[2].name());
		// Without a Presentation message, code 1 falls back to its own default text.
		assertEquals("The order server could not handle the request", reply("<Answer code=\"1\"/>").getAnswerCode().getMessage());
	}

	@Test
	public void statusesAreStoredByTheUpdateRules() throws Exception {
		// Every status here is seeded with date 1, and NEW gets no status at all. Seed numbers the
		// orders 1 to 6 in this order.
		Seed.order("NEW", null, 1, null, null, null);
		Seed.order("SAME", null, 1, "1", "", "");
		Seed.order("UNK", null, 1, "0", "", "");
		Seed.order("ARR", null, 1, "3", "", "");
		Seed.order("GPS", null, 1, "13", "", "");
		Seed.order("PAID", null, 1, "1", "", "");
		reply("<Answer code=\"0\"><OrderStatusList>"
				+ "<OrderStatus><OrderIdentification id=\"NEW\"/><Status state=\"completed\"/><Price taxameter=\"80\"/><Location latitude=\"55.2\"/></OrderStatus>"
				+ "<OrderStatus><OrderIdentification id=\"SAME\"/><Status state=\"booked\"/></OrderStatus>"
				+ "<OrderStatus><OrderIdentification id=\"UNK\"/><Status state=\"unknown\"/></OrderStatus>"
				+ "<OrderStatus><OrderIdentification id=\"ARR\"/><Status state=\"arriving\" vehicleId=\"T1\"/><Location latitude=\"1\" longitude=\"2\" timestamp=\"2020-01-01T00:00:00\"/></OrderStatus>"
				+ "<OrderStatus><OrderIdentification id=\"GPS\"/><Status state=\"withCustomer\"/></OrderStatus>"
				+ "<OrderStatus><OrderIdentification id=\"PAID\"/><Status state=\"completedWithPrice\"/><Price taxameter=\"300\"/><Location latitude=\"55.3\"/></OrderStatus>"
				+ "</OrderStatusList></Answer>");
		// The filter date > 1 leaves only rows written by the reply. SAME is expected to get no
		// row, since "booked" matches its stored type 1, while UNK does get a type-0 row. NEW
		// stores its latitude 55.2 in data2, and PAID stores the price 300.
		assertEquals("NEW:6:55.2 UNK:0: ARR:3:1 GPS:5: PAID:8:300", Seed.query("SELECT group_concat(bookref || ':' || type || ':' || data2, ' ') FROM statuses WHERE date > 1"));
		// ARR is expected to have two rows, one of them with vehicle T1 in data1, longitude 2 in
		// data3, order_id 4 (ARR is the fourth order seeded) and the Location timestamp from 2020
		// as its date.
		assertEquals("1:2", Seed.query("SELECT max(data1 = 'T1' AND data3 = '2' AND order_id = 4 AND date < 1600000000) || ':' || count(*) FROM statuses WHERE bookref = 'ARR'"));
	}
}
