/*
 * Part of the conference server stand-in: the accounts, /clicktodial/user.
 */
package server;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class UserService {

	private static final String PATH = "/clicktodial/user";
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** The trial the server offers: conferences at once, users a conference, minutes, conferences. */
	private static final int TRIAL_MAX_CONFERENCES = 1;
	private static final int TRIAL_MAX_USERS = 4;
	private static final int TRIAL_CONF_DURATION = 15;
	private static final int TRIAL_CONF_NUMBER = 5;

	private final ConferenceServer server;

	UserService(final ConferenceServer server) {
		this.server = server;
		server.route(PATH, 1, this::create);
		server.route(PATH, 7, this::signIn);
		server.route(PATH, 2, this::addPhone);
		server.route(PATH, 3, this::removePhone);
		server.route(PATH, 4, this::changePassword);
		server.route(PATH, 5, this::update);
		server.route(PATH, 8, this::activePlan);
		server.route(PATH, 9, this::trial);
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

	/** The account of email and password; null after setting the error when they don't match. */
	private User account(final Exchange exchange) {
		User user = server.userByEmail(exchange.param("email"));
		if (user == null || !user.password.equals(exchange.param("password"))) {
			exchange.error("Wrong email or password.");
			return null;
		}
		return user;
	}

	/** A number as the server keeps it: its digits, with the leading '+' if it has one. */
	static String normalize(final String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		return phone.trim().startsWith("+") ? "+" + digits : digits;
	}

	/** sService=2: adds a phone to the account. */
	private void addPhone(final Exchange exchange) {
		User user = account(exchange);
		if (user == null) {
			return;
		}
		String phone = normalize(exchange.param("phone"));
		if (phone.replace("+", "").length() == 0) {
			exchange.error("Please enter a phone number.");
		} else if (server.userByPhone(phone) != null) {
			exchange.error("This phone number is registered already.");
		} else {
			user.phones.add(phone);
			exchange.encoded("normalized-number", phone);
		}
	}

	/** sService=3: removes a phone from the account. */
	private void removePhone(final Exchange exchange) {
		User user = account(exchange);
		if (user == null) {
			return;
		}
		String phone = normalize(exchange.param("phone"));
		for (String own : user.phones) {
			if (normalize(own).equals(phone)) {
				user.phones.remove(own);
				exchange.encoded("unregister-number", own);
				return;
			}
		}
		exchange.error("This phone number is not registered to your account.");
	}

	/** sService=4: sets a new password. */
	private void changePassword(final Exchange exchange) {
		User user = account(exchange);
		if (user != null) {
			user.password = exchange.param("newPassword");
			exchange.encoded("new-password", user.password);
		}
	}

	/** sService=5: changes the email and name. */
	private void update(final Exchange exchange) {
		User user = account(exchange);
		if (user == null) {
			return;
		}
		String email = exchange.param("newEmail");
		User other = server.userByEmail(email);
		if (other != null && other != user) {
			exchange.error("An account with this email exists already.");
			return;
		}
		user.email = email;
		user.name = exchange.param("name");
		exchange.encoded("user-updated", user.email);
	}

	/** sService=8: the plan of sEmail and sPassword. */
	private void activePlan(final Exchange exchange) {
		User user = server.userByEmail(exchange.param("sEmail"));
		if (user == null || !user.password.equals(exchange.param("sPassword"))) {
			exchange.error("Wrong email or password.");
			return;
		}
		plan(exchange, user);
	}

	/** sService=9: the limits of the trial, for auth_phone and sPassword. */
	private void trial(final Exchange exchange) {
		User user = server.userByPhone(exchange.param("auth_phone"));
		if (user == null || !user.password.equals(exchange.param("sPassword"))) {
			exchange.error("Wrong phone number or password.");
			return;
		}
		exchange.raw("max_conf_per_user", TRIAL_MAX_CONFERENCES);
		exchange.raw("max_users", TRIAL_MAX_USERS);
		exchange.raw("conf_duration", TRIAL_CONF_DURATION);
		exchange.raw("conf_number", TRIAL_CONF_NUMBER);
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
