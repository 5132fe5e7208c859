// Stand-in for the taxi company's order server, which can't be had here: a small HTTP server on
// localhost that answers the app's order status requests from a bookings file.
//
// Start: java -cp target/classes orderserver.OrderServer PORT BOOKINGS_FILE
// The bookings file is read at each request, one booking a line, comma separated:
//   id,state,vehicleId,taxameter,latitude,longitude
// state is one of booked, findingCar, arriving, withCustomer, completed, completedWithPrice,
// cancelled, deleted, noCustomer. Blank lines and lines starting with # are skipped.
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class OrderServer implements HttpHandler {
	private final Path bookings;
	private final HttpServer server;

	public OrderServer(int port, Path bookings) throws IOException {
		this.bookings = bookings;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, String[]> readBookings() throws IOException {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(bookings, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] fields = line.split("\\s*,\\s*", -1);
				map.put(fields[0], fields);
			}
		}
		return map;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			body = reply(request, readBookings());
		} catch (Exception e) {
			status = 400;
			body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println("order server: answered with " + status);
	}

	private static String field(String[] fields, int i) {
		return i < fields.length ? fields[i] : "";
	}

	private static byte[] reply(Document request, Map<String, String[]> bookings) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("OrderStatusReply");
		doc.appendChild(root);
		Element tlg = doc.createElement("TlgIdentification");
		NodeList seq = request.getElementsByTagName("TlgIdentification");
		tlg.setAttribute("seqNum", seq.getLength() > 0 ? ((Element) seq.item(0)).getAttribute("seqNum") : "0");
		root.appendChild(tlg);
		Element answer = doc.createElement("Answer");
		answer.setAttribute("code", "0");
		root.appendChild(answer);
		Element list = doc.createElement("OrderStatusList");
		answer.appendChild(list);
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());

		NodeList ids = request.getElementsByTagName("OrderIdentification");
		for (int i = 0; i < ids.getLength(); i++) {
			String id = ((Element) ids.item(i)).getAttribute("id");
			String[] booking = bookings.get(id);
			Element orderStatus = doc.createElement("OrderStatus");
			list.appendChild(orderStatus);
			Element orderId = doc.createElement("OrderIdentification");
			orderId.setAttribute("id", id);
			orderStatus.appendChild(orderId);
			Element state = doc.createElement("Status");
			orderStatus.appendChild(state);
			if (booking == null) {
				state.setAttribute("state", "unknown");
				continue;
			}
			state.setAttribute("state", field(booking, 1));
			state.setAttribute("vehicleId", field(booking, 2));
			Element price = doc.createElement("Price");
			price.setAttribute("taxameter", field(booking, 3));
			orderStatus.appendChild(price);
			Element location = doc.createElement("Location");
			location.setAttribute("latitude", field(booking, 4));
			location.setAttribute("longitude", field(booking, 5));
			location.setAttribute("timestamp", now);
			orderStatus.appendChild(location);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: OrderServer PORT BOOKINGS_FILE");
			System.exit(2);
		}
		new OrderServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("order server: listening on localhost:" + args[0] + ", bookings from " + args[1]);
	}
}
