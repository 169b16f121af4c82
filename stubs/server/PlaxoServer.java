/*
 * Stand-in for Plaxo's address book service (www.plaxo.com, GET /pdata/contacts/@me/@all, Portable
 * Contacts JSON), which PlaxoGetContacts reads and which can't be had here. It listens on
 * 127.0.0.1, holds one account with a few contacts and answers from them: HTTP Basic credentials
 * (a 401 with a Basic challenge without them or with wrong ones), pages by startIndex and count,
 * sorted by displayName, and sends the body chunked, or with its length in two parts a moment apart.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlaxoServer {

	private static final String PATH = "/pdata/contacts/@me/@all";

	private final HttpServer http;

	/** The account's credentials. */
	public String username = "ann.lee@example.com";
	public String password = "plaxo-pass";

	/** Whether a body goes chunked; otherwise with its Content-Length, in two parts. */
	public boolean chunked = true;

	/** The address book, as Portable Contacts entries. */
	public final List<JSONObject> contacts = new ArrayList<JSONObject>();

	public PlaxoServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		try {
			contacts.add(contact("p1", "Carl Weber", "carl@example.com", "Weber GmbH", "mobile", "+4915550101"));
			contacts.add(contact("p2", "Bea Olsen", "bea@example.com", "Olsen Design", "work", "+4515550102",
					"home", "+4515550103"));
			contacts.add(contact("p3", "Dan Ito", "dan@example.com", "Ito Labs", "work", "+8135550104"));
			contacts.add(contact("p4", "Eve Noor", "eve@example.com", "Noor Ltd"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a server and points the app at it (system property plaxo.host). */
	public static PlaxoServer start() throws IOException {
		PlaxoServer server = new PlaxoServer();
		server.http.start();
		System.setProperty("plaxo.host", "http://127.0.0.1:" + server.http.getAddress().getPort());
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** An entry; phones are type, number pairs. */
	private static JSONObject contact(final String id, final String name, final String email,
			final String organization, final String... phones) throws JSONException {
		JSONObject entry = new JSONObject().put("id", id).put("displayName", name)
				.put("name", new JSONObject().put("formatted", name))
				.put("emails", new JSONArray().put(new JSONObject().put("value", email).put("type", "work")))
				.put("organizations", new JSONArray().put(new JSONObject().put("name", organization)));
		JSONArray numbers = new JSONArray();
		for (int i = 0; i < phones.length; i += 2) {
			numbers.put(new JSONObject().put("type", phones[i]).put("value", phones[i + 1]));
		}
		return numbers.length() == 0 ? entry : entry.put("phoneNumbers", numbers);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		exchange.getRequestBody().close();
		int status = 200;
		String body;
		if (!PATH.equals(exchange.getRequestURI().getPath())) {
			status = 404;
			body = "Not found";
		} else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			body = "Authorization required";
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Plaxo\"");
		} else {
			try {
				body = page(query(exchange.getRequestURI().getRawQuery()));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		exchange.getResponseHeaders().add("Content-Type",
				status == 200 ? "application/json; charset=utf-8" : "text/plain");
		byte[] bytes = body.getBytes("UTF-8");
		int first = chunked ? bytes.length : bytes.length / 2;
		exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes, 0, first);
		out.flush();
		if (!chunked) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.write(bytes, first, bytes.length - first);
		out.close();
	}

	private boolean authorized(final String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()));
		return pair.equals(username + ":" + password);
	}

	/** The contacts from startIndex (1-based), at most count of them. */
	private synchronized String page(final Map<String, String> query) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(contacts);
		if ("displayName".equals(query.get("sortBy"))) {
			final boolean descending = "descending".equals(query.get("sortOrder"));
			Collections.sort(sorted, (a, b) -> (descending ? -1 : 1)
					* a.optString("displayName").compareToIgnoreCase(b.optString("displayName")));
		}
		int start = query.containsKey("startIndex") ? Integer.parseInt(query.get("startIndex")) : 1;
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : sorted.size();
		JSONArray entries = new JSONArray();
		for (int i = start - 1; i >= 0 && i < sorted.size() && entries.length() < count; i++) {
			entries.put(sorted.get(i));
		}
		return new JSONObject().put("startIndex", start).put("itemsPerPage", entries.length())
				.put("totalResults", sorted.size()).put("entry", entries).toString();
	}

	private static Map<String, String> query(final String raw) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
