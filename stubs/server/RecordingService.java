/*
 * Part of the conference server stand-in: each user's recorded name,
 * /clicktodial/upload_name_file and /clicktodial/roamingcaller_cb.php sService=33 and 34.
 */
package server;

import java.util.HashMap;
import java.util.Map;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class RecordingService {

	private static final String CB = "/clicktodial/roamingcaller_cb.php";

	private final ConferenceServer server;
	/** The recorded name of each user who uploaded one. */
	final Map<User, byte[]> names = new HashMap<User, byte[]>();

	RecordingService(final ConferenceServer server) {
		this.server = server;
		server.route("/clicktodial/upload_name_file", -1, this::upload);
		server.route(CB, 33, this::read);
		server.route(CB, 34, this::delete);
	}

	/** The POSTed file becomes the recorded name of the user of headers callerId and password. */
	private void upload(final Exchange exchange) {
		User user = server.userByPhone(exchange.requestHeaders.get("callerid"));
		if (user == null || !user.password.equals(exchange.requestHeaders.get("password"))) {
			exchange.error("Wrong phone number or password.");
			return;
		}
		names.put(user, exchange.requestBody);
	}

	/** sService=33: the stored recording as the body. */
	private void read(final Exchange exchange) {
		User user = server.caller(exchange);
		if (user == null) {
			return;
		}
		byte[] name = names.get(user);
		if (name == null) {
			exchange.error("No recorded name.");
			return;
		}
		exchange.body = name;
		exchange.contentType = "audio/amr";
	}

	/** sService=34: deletes the stored recording. */
	private void delete(final Exchange exchange) {
		User user = server.caller(exchange);
		if (user != null && names.remove(user) == null) {
			exchange.error("No recorded name.");
		}
	}
}
