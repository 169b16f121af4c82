/*
 * Part of the conference server stand-in: the push subscriptions, /clicktodial/push_subscribe.
 */
package server;

import java.util.HashMap;
import java.util.Map;

import server.ConferenceServer.Exchange;

public class PushService {

	private static final String PATH = "/clicktodial/push_subscribe";

	/** The registration id each phone subscribed with. */
	private final Map<String, String> registrations = new HashMap<String, String>();
	private final ConferenceServer server;

	PushService(final ConferenceServer server) {
		this.server = server;
		server.route(PATH, 1, this::subscribe);
		server.route(PATH, 2, this::unsubscribe);
	}

	/** The registration id the phone subscribed with, or null. */
	public synchronized String registrationId(final String phone) {
		return registrations.get(phone);
	}

	/** sService=1: keeps sRegistrationId for the phone sExt. */
	private void subscribe(final Exchange exchange) {
		if (server.caller(exchange) == null) {
			return;
		}
		String id = exchange.param("sRegistrationId");
		if (id == null || id.equals("")) {
			exchange.error("No registration id.");
			return;
		}
		synchronized (this) {
			registrations.put(exchange.param("sExt"), id);
		}
	}

	/** sService=2: drops the phone's subscription with sRegistrationId. */
	private void unsubscribe(final Exchange exchange) {
		if (server.caller(exchange) == null) {
			return;
		}
		synchronized (this) {
			if (!registrations.remove(exchange.param("sExt"), exchange.param("sRegistrationId"))) {
				exchange.error("This device is not subscribed.");
			}
		}
	}
}
