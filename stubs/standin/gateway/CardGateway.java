/*
 * Stand-in for the card gateway's ProcessCreditCard web service (an outside payment service, not
 * reachable here): an HTTP server on the loopback address that answers each GET with the XML
 * <Response> that the app's GatewayTask reads. It computes each reply from the request: an "Auth"
 * checks the amount, the card number (length and check digit) and the expiry date (MMYY, not
 * past) and is declined unless a test has switched the stand-in to approve (a test may also have a
 * decline report the address and card codes as matching, as an issuer may); a "Force" captures,
 * and a "Void" cancels, the transaction whose reference (PNRef) the stand-in gave. The app reaches
 * it through the settings feed's PaymentsNetworkUrl: when that setting names the loopback address,
 * the feed stand-in starts the server on its port; tests start it themselves.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardGateway {

	/** The path of the service; a URL for the app is this path followed by "?". */
	public static final String PATH = "/SmartPayments/transact.asmx/ProcessCreditCard";

	private static final Map<Integer, CardGateway> running = new HashMap<Integer, CardGateway>();

	/** One transaction as the stand-in keeps it. */
	public static class Transaction {
		public final String pnref;
		public final String transType;
		public final double amount;
		public final String cardNum;
		/** "authorized", "declined", "captured" or "voided". */
		public String state;

		Transaction(String pnref, String transType, double amount, String cardNum, String state) {
			this.pnref = pnref;
			this.transType = transType;
			this.amount = amount;
			this.cardNum = cardNum;
			this.state = state;
		}
	}

	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
	private boolean approve;
	private boolean declineWithMatchingCodes;
	private int nextRef = 1000;

	private CardGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = reply(query(exchange.getRequestURI())).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		// started from a daemon thread, so that its dispatcher thread (which inherits that) does
		// not keep a run's process alive
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Starts the stand-in on the loopback port (0: a free one), or returns the one already there.
	 */
	public static synchronized CardGateway start(int port) throws IOException {
		CardGateway gateway = running.get(port);
		if (gateway == null) {
			gateway = new CardGateway(port);
			running.put(gateway.getPort(), gateway);
		}
		return gateway;
	}

	/**
	 * Starts the stand-in for a setting when it is a PaymentsNetworkUrl on the loopback address.
	 */
	public static void serveSetting(String key, String value) {
		if (!"PaymentsNetworkUrl".equals(key) || value == null) {
			return;
		}
		try {
			URI uri = URI.create(value);
			if (("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) && uri.getPort() > 0) {
				start(uri.getPort());
			}
		} catch (IOException | IllegalArgumentException e) {
			System.out.println("Card gateway stand-in not started on " + value + ": " + e);
		}
	}

	public synchronized void stop() {
		server.stop(0);
		synchronized (CardGateway.class) {
			running.remove(getPort());
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value to give the setting PaymentsNetworkUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + PATH + "?";
	}

	/** Only tests switch the stand-in to approve valid cards; it declines them otherwise. */
	public synchronized void setApprove(boolean approve) {
		this.approve = approve;
	}

	/** Only tests make a declined Auth report matching address and card codes (AVS "Y", CV "M"). */
	public synchronized void setDeclineWithMatchingCodes(boolean matching) {
		this.declineWithMatchingCodes = matching;
	}

	/** The requests received so far, each as its parameters. */
	public synchronized List<Map<String, String>> getRequests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	public synchronized Transaction getTransaction(String pnref) {
		return transactions.get(pnref);
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = uri.getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private synchronized String reply(Map<String, String> params) {
		requests.add(params);
		String transType = value(params, "TransType");
		String pnref = String.valueOf(nextRef++);
		double amount = amount(value(params, "Amount"));
		String card = value(params, "CardNum");
		if ("Auth".equals(transType)) {
			String refusal = amount <= 0 ? "Invalid amount"
					: !isValidCardNumber(card) ? "Invalid card number"
					: !isValidExpiry(value(params, "ExpDate")) ? "Invalid or past expiration date"
					: !approve ? "Declined by the issuer" : null;
			if (refusal != null) {
				transactions.put(pnref, new Transaction(pnref, transType, amount, card, "declined"));
				String avs = declineWithMatchingCodes ? "Y" : "N";
				return response("12", "Decline", refusal, "", pnref, avs, refusal, declineWithMatchingCodes ? "M" : "N");
			}
			transactions.put(pnref, new Transaction(pnref, transType, amount, card, "authorized"));
			return response("0", "Approved", "APPROVAL", "A" + pnref, pnref, "Y", "Address: Match & 5 Digit Zip: Match", "M");
		}
		Transaction original = transactions.get(value(params, "PNRef"));
		if ("Force".equals(transType)) {
			if (original == null || !"authorized".equals(original.state) || !card.equals(original.cardNum) || amount <= 0
					|| amount > original.amount) {
				String why = original == null ? "Original transaction not found" : "Original transaction cannot be captured";
				return response("19", why, why, "", pnref, "", "", "");
			}
			original.state = "captured";
			transactions.put(pnref, new Transaction(pnref, transType, amount, card, "captured"));
			return response("0", "Approved", "APPROVAL", "F" + pnref, pnref, "", "", "");
		}
		if ("Void".equals(transType)) {
			if (original == null || "voided".equals(original.state)) {
				String why = original == null ? "Original transaction not found" : "Transaction already voided";
				return response("19", why, why, "", pnref, "", "", "");
			}
			original.state = "voided";
			transactions.put(pnref, new Transaction(pnref, transType, original.amount, original.cardNum, "voided"));
			return response("0", "Approved", "APPROVAL", "", pnref, "", "", "");
		}
		return response("1001", "Invalid transaction type", "Invalid transaction type", "", pnref, "", "", "");
	}

	private static String value(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null ? "" : value.trim();
	}

	private static double amount(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 13 to 19 digits whose check digit is right (Luhn). */
	static boolean isValidCardNumber(String number) {
		if (!number.matches("[0-9]{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/** MMYY, valid to the end of that month. */
	static boolean isValidExpiry(String expDate) {
		if (!expDate.matches("(0[1-9]|1[0-2])[0-9]{2}")) {
			return false;
		}
		int month = Integer.parseInt(expDate.substring(0, 2));
		int year = 2000 + Integer.parseInt(expDate.substring(2));
		Calendar now = Calendar.getInstance();
		return year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	private static String response(String result, String respMsg, String message, String authCode, String pnref, String avs,
			String avsText, String cv) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response>\n"
				+ element("Result", result) + element("RespMSG", respMsg) + element("Message", message)
				+ element("AuthCode", authCode) + element("PNRef", pnref) + element("GetAVSResult", avs)
				+ element("GetAVSResultTXT", avsText) + element("GetCVResult", cv) + "</Response>\n";
	}

	private static String element(String name, String value) {
		return "  <" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">\n";
	}
}
