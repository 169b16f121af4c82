/*
 * Part of the conference server stand-in: the accounts, /clicktodial/user.
 */
package server;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class UserService {

	private static final String PATH = "/clicktodial/user";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final ConferenceServer server;

	UserService(final ConferenceServer server) {
		this.server = server;
		server.route(PATH, 1, this::create);
		server.route(PATH, 7, this::signIn);
	}

	/** sService=1: a new account for auth_phone, on the free plan with an active trial. */
	private void create(final Exchange exchange) {
		String email = exchange.param("email");
		String phone = exchange.param("auth_phone");
		if (server.userByEmail(email) != null) {
			exchange.error("An account with this email exists already.");
			return;
		}
		if (server.userByPhone(phone) != null) {
			exchange.error("This phone number is registered already.");
			return;
		}
		User user = new User();
		user.email = email;
		user.password = exchange.param("password");
		user.name = exchange.param("name");
		user.phones.add(phone);
		user.pin = server.newPin();
		user.dialIn = "18005550100";
		user.startTime = System.currentTimeMillis();
		user.endTime = user.startTime + 30 * DAY;
		server.users.add(user);
		exchange.encoded("own-number", phone);
		account(exchange, user);
	}

	/** sService=7: signs in with sEmail and sPassword. */
	private void signIn(final Exchange exchange) {
		User user = server.userByEmail(exchange.param("sEmail"));
		if (user == null || !user.password.equals(exchange.param("sPassword"))) {
			exchange.error("Wrong email or password.");
			return;
		}
		exchange.raw("name", ConferenceServer.encode(user.name));
		for (int i = 0; i < user.phones.size(); i++) {
			exchange.encoded(i == 0 ? "user_phone" : "user_phone" + (i - 1), user.phones.get(i));
		}
		account(exchange, user);
	}

	/** The plan headers that the account answers share. */
	static void account(final Exchange exchange, final User user) {
		exchange.encoded("organizer_pin", user.pin);
		exchange.encoded("dial_in_number", user.dialIn);
		plan(exchange, user);
	}

	static void plan(final Exchange exchange, final User user) {
		exchange.raw("max_conf_per_user", user.maxConferences);
		exchange.raw("max_users", user.maxUsers);
		exchange.raw("start_time", user.startTime);
		exchange.raw("end_time", user.endTime);
		exchange.raw("is_callback", user.callback);
		exchange.raw("is_default", user.isDefault);
		exchange.raw("is_history", user.history);
		exchange.raw("is_recording", user.recording);
		exchange.raw("is_sms", user.sms);
		exchange.raw("is_trial", user.trial);
		exchange.raw("is_trial_callback", user.trialCallback);
		exchange.raw("is_trial_active", user.trialActive);
		exchange.raw("is_crm", user.crm);
		exchange.raw("is_google", user.google);
		exchange.raw("is_linkedin", user.linkedin);
		exchange.raw("is_plaxo", user.plaxo);
		exchange.raw("is_skype", user.skype);
	}
}
