/*
 * Stand-in for the conference server (ParamConstants.getConfServerHost()), which places phone
 * calls and can't be had here. It listens on 127.0.0.1, keeps in memory what the app sends and
 * answers from that in the headers the app reads. Every answer is HTTP 200; an error is an
 * "error-response" header, absent on success.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConferenceServer {

	/** One request: its parameters (query and form body) and the answer being built. */
	public static class Exchange {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, String> requestHeaders = new HashMap<String, String>();
		public byte[] requestBody = new byte[0];
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		public String contentType = "text/plain";
		public boolean chunked;

		Exchange(final String path) {
			this.path = path;
		}

		public String param(final String name) {
			return params.get(name);
		}

		public int intParam(final String name, final int otherwise) {
			String value = params.get(name);
			return value == null || value.equals("") ? otherwise : Integer.parseInt(value);
		}

		/** Sets a header URL-encoded, for the headers the app decodes. */
		public void encoded(final String name, final Object value) {
			headers.put(name, encode(String.valueOf(value)));
		}

		/** Sets a header as it is, for the headers the app reads raw. */
		public void raw(final String name, final Object value) {
			headers.put(name, String.valueOf(value));
		}

		public void error(final String message) {
			encoded("error-response", message);
		}

		public void body(final String text, final String type) {
			try {
				body = text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			contentType = type;
		}
	}

	/** Answers one path, or one sService code of a path. */
	public interface Service {
		void serve(Exchange exchange) throws IOException;
	}

	/** An account on the server. */
	public static class User {
		public String email;
		public String password;
		public String name;
		public String pin;
		public String dialIn;
		public final List<String> phones = new ArrayList<String>();
		public int maxConferences = 1;
		public int maxUsers = 4;
		public long startTime;
		public long endTime;
		public boolean callback;
		public boolean isDefault = true;
		public boolean history;
		public boolean recording;
		public boolean sms;
		public boolean trial = true;
		public boolean trialActive = true;
		public boolean trialCallback = true;
		public boolean crm;
		public boolean google;
		public boolean linkedin;
		public boolean plaxo;
		public boolean skype;
		/** LinkedIn connections: id, first name, last name, headline, then phone type, number pairs. */
		public final List<String[]> linkedinConnections = new ArrayList<String[]>();

		/** The number the app signs in with: the first of the user's phones. */
		public String number() {
			return phones.isEmpty() ? null : phones.get(0);
		}
	}

	private final HttpServer http;
	private final Map<String, Service> services = new HashMap<String, Service>();
	public final List<User> users = new ArrayList<User>();
	public final CallService calls;
	private int nextPin = 41000;
	public final PushService push;

	public ConferenceServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		// Several requests at once: the monitor-conf long poll waits while others are served.
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		new UserService(this);
		new LinkedinService(this);
		calls = new CallService(this);
		new ScheduleService(this);
		push = new PushService(this);
		new PlanService(this);
		new RecordingService(this);
		new GatewayService(this);
	}

	/**
	 * Starts a server and points the app at it through the system properties that
	 * ParamConstants reads.
	 */
	public static ConferenceServer start() throws IOException {
		ConferenceServer server = new ConferenceServer();
		server.http.start();
		System.setProperty("conf.server.host", server.url());
		System.setProperty("conf.events.host", server.url());
		System.setProperty("conf.datagram.host", "127.0.0.1");
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Serves a path; with sService >= 0 only that service code of it. */
	public void route(final String path, final int sService, final Service service) {
		services.put(sService < 0 ? path : path + "#" + sService, service);
	}

	public synchronized String newPin() {
		return String.valueOf(nextPin++);
	}

	public synchronized User userByEmail(final String email) {
		for (User user : users) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** The user with a phone that normalises to the same number as the one given. */
	public synchronized User userByPhone(final String phone) {
		String number = phone == null ? null : UserService.normalize(phone);
		for (User user : users) {
			for (String own : user.phones) {
				if (UserService.normalize(own).equals(number)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * The user whose phone is sExt and whose password is sPassword; null after setting the
	 * error when they don't match.
	 */
	public User caller(final Exchange exchange) {
		User user = userByPhone(exchange.param("sExt"));
		if (user == null || !user.password.equals(exchange.param("sPassword"))) {
			exchange.error("Wrong phone number or password.");
			return null;
		}
		return user;
	}

	public static String encode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(final HttpExchange http) throws IOException {
		Exchange exchange = new Exchange(http.getRequestURI().getPath());
		parse(http.getRequestURI().getRawQuery(), exchange.params);
		for (String name : http.getRequestHeaders().keySet()) {
			exchange.requestHeaders.put(name.toLowerCase(), http.getRequestHeaders().getFirst(name));
		}
		exchange.requestBody = readAll(http.getRequestBody());
		String type = http.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(exchange.requestBody, "UTF-8"), exchange.params);
		}
		Service service = services.get(exchange.path + "#" + exchange.param("sService"));
		if (service == null) {
			service = services.get(exchange.path);
		}
		try {
			synchronized (this) {
				if (service == null) {
					exchange.error("Unknown service.");
				} else {
					service.serve(exchange);
				}
			}
		} catch (RuntimeException e) {
			exchange.error(String.valueOf(e));
		}
		for (Map.Entry<String, String> header : exchange.headers.entrySet()) {
			addHeader(http, header.getKey(), header.getValue());
		}
		http.getResponseHeaders().add("Content-Type", exchange.contentType);
		http.sendResponseHeaders(200, exchange.chunked ? 0
				: exchange.body.length == 0 ? -1 : exchange.body.length);
		OutputStream out = http.getResponseBody();
		out.write(exchange.body);
		out.close();
	}

	/**
	 * Adds a response header under its name as the app spells it. Headers.add would capitalise
	 * the name ("Recur_pattern0"), and on the JVM getHeaderFields() (ReadSchedules reads the
	 * recurrence from it) is case-sensitive, unlike on a device; so the name goes into Headers'
	 * own map (the build opens jdk.httpserver for this).
	 */
	@SuppressWarnings("unchecked")
	private static void addHeader(final HttpExchange http, final String name, final String value) {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(http.getResponseHeaders()))
					.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
		} catch (ReflectiveOperationException | RuntimeException e) {
			http.getResponseHeaders().add(name, value);
		}
	}

	private static void parse(final String query, final Map<String, String> into)
			throws UnsupportedEncodingException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static byte[] readAll(final InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
