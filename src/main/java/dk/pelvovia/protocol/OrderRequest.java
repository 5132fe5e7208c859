/*
 * Builds an OrderStatusRequest XML document from a phone number and order references, posts it
 * over HTTP on a background thread and parses the reply into an OrderReply. The callback gets the
 * reply or the exception on the main thread. generateOrderStatusRequest must run before send,
 * because post writes whatever document _doc last held.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dk.pelvovia.Taxi.R;

/**
 * A request to an order server. The reply comes back as an OrderReply, or the exception, on the
 * main thread.
 */
public class OrderRequest {

	public interface Callback {
		void onReply(OrderReply reply, Exception exception);
	}

	/**
	 * Static, so sequence numbers rise across all instances in the process, and the first request
	 * gets 1.
	 */
	private static final AtomicLong seqNum = new AtomicLong();

	private final Context _context;
	private String _userIdentification = "";
	private final List<String> _orderIdentifications = new ArrayList<String>();
	private Document _doc;

	public OrderRequest(Context context) {
		// The worker thread keeps using this context after send returns, so the application
		// context is kept instead of the caller's.
		_context = context.getApplicationContext();
	}

	public void setUserIdentification(String phone) {
		_userIdentification = phone == null ? "" : phone;
	}

	public void addOrderIdentification(String bookref) {
		_orderIdentifications.add(bookref);
	}

	public Document generateOrderStatusRequest() {
		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Element root = _doc.createElement("OrderStatusRequest");
		_doc.appendChild(root);
		Element tlg = _doc.createElement("TlgIdentification");
		// The number is taken when the document is built, so building the same request again gives
		// it a new number.
		tlg.setAttribute("seqNum", Long.toString(seqNum.incrementAndGet()));
		root.appendChild(tlg);
		Element user = _doc.createElement("UserIdentification");
		user.setAttribute("phoneNum", _userIdentification);
		root.appendChild(user);
		for (String bookref : _orderIdentifications) {
			Element order = _doc.createElement("OrderIdentification");
			order.setAttribute("id", bookref);
			root.appendChild(order);
		}
		return _doc;
	}

	// Posts the request to the url; anything but an http(s) URL means the default order server
	public void send(final Callback callback, String url) {
		final String address = url != null && url.matches("(?i)https?://.+") ? url : _context.getString(R.string.order_server_url);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				OrderReply reply = null;
				Exception exception = null;
				try {
					// Any failure, from connecting through parsing to building OrderReply, leaves
					// reply null and sets exception. Success leaves exception null.
					reply = new OrderReply(_context, post(address));
				} catch (Exception e) {
					exception = e;
				}
				final OrderReply r = reply;
				final Exception x = exception;
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onReply(r, x);
					}
				});
			}
		}).start();
	}

	private Document post(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			// Allows ten seconds to connect and twenty per read; going past either throws, and the
			// callback receives that exception.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(_doc), new StreamResult(out));
			}
			// The output stream is closed first, which ends the body. An HTTP error status makes
			// getInputStream throw, so only successful replies are parsed.
			try (InputStream in = connection.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
