/*
 * Part of the conference server stand-in: the plans on sale and their billings, /service
 * (sService=1 SubscriptionLoader, sService=2 BillingLoader).
 */
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class PlanService {

	private static final String PATH = "/service";
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	/** A plan on sale. */
	static class Plan {
		int id;
		String name;
		String description;
		int participants;
		int conferences;
		boolean callback, skype, history, sms, recording, google, linkedin, plaxo, salesforce;
		final List<Period> periods = new ArrayList<Period>();
	}

	/** A period a plan is sold for: its price and the discount (percent) it carries. */
	static class Period {
		int id;
		Plan plan;
		int months;
		BigDecimal price;
		BigDecimal discount;
	}

	/** A billing made for a user: the period bought and what it costs. */
	static class Billing {
		int id;
		User user;
		Period period;
		BigDecimal codeAmount;
		BigDecimal total;
	}

	private final ConferenceServer server;
	final List<Plan> plans = new ArrayList<Plan>();
	/** The discount codes the server knows, each worth a percent of the price. */
	final Map<String, BigDecimal> discountCodes = new HashMap<String, BigDecimal>();
	final List<Billing> billings = new ArrayList<Billing>();
	private int nextPeriodId = 1;

	PlanService(final ConferenceServer server) {
		this.server = server;
		Plan plan = plan(1, "Basic", "Conferences by dial-in for small teams", 8, 2);
		plan.history = true;
		period(plan, 1, "9.99", "0");
		period(plan, 12, "99.90", "10");
		plan = plan(2, "Business", "Callback, recording and the address books", 25, 5);
		plan.callback = plan.recording = plan.history = plan.sms = true;
		plan.google = plan.linkedin = plan.plaxo = plan.salesforce = plan.skype = true;
		period(plan, 1, "29.99", "0");
		period(plan, 6, "159.90", "5");
		period(plan, 12, "299.90", "15");
		discountCodes.put("SPRING10", new BigDecimal("10"));
		discountCodes.put("FREEPLAN", HUNDRED);
		server.route(PATH, 1, this::plans);
		server.route(PATH, 2, this::billing);
	}

	private Plan plan(final int id, final String name, final String description,
			final int participants, final int conferences) {
		Plan plan = new Plan();
		plan.id = id;
		plan.name = name;
		plan.description = description;
		plan.participants = participants;
		plan.conferences = conferences;
		plans.add(plan);
		return plan;
	}

	private void period(final Plan plan, final int months, final String price, final String discount) {
		Period period = new Period();
		period.id = nextPeriodId++;
		period.plan = plan;
		period.months = months;
		period.price = new BigDecimal(price);
		period.discount = new BigDecimal(discount);
		plan.periods.add(period);
	}

	/** The user whose email is sEmail and whose password is sPassword; null after the error. */
	private User user(final Exchange exchange) {
		User user = server.userByEmail(exchange.param("sEmail"));
		if (user == null || !user.password.equals(exchange.param("sPassword"))) {
			exchange.error("Wrong email or password.");
			return null;
		}
		return user;
	}

	/** sService=1: the plans as JSON, total and entry[] with their periods[]. */
	private void plans(final Exchange exchange) {
		if (user(exchange) == null) {
			return;
		}
		try {
			exchange.body(plansJson().toString(), "application/json");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject plansJson() throws JSONException {
		JSONArray entries = new JSONArray();
		for (Plan plan : plans) {
			JSONArray periods = new JSONArray();
			for (Period period : plan.periods) {
				periods.put(new JSONObject().put("id", period.id).put("currency", "USD")
						.put("discount", period.discount.toPlainString())
						.put("subscriptionPrice", period.price.toPlainString())
						.put("monthDuration", period.months));
			}
			entries.put(new JSONObject().put("id", plan.id).put("name", plan.name)
					.put("confParticipants", plan.participants)
					.put("confSimultaneously", plan.conferences)
					.put("description", plan.description)
					.put("isCallback", plan.callback).put("isSkype", plan.skype)
					.put("isHistory", plan.history).put("isSMS", plan.sms)
					.put("isRecording", plan.recording).put("isGoogle", plan.google)
					.put("isLinkedin", plan.linkedin).put("isPlaxo", plan.plaxo)
					.put("isSalesforce", plan.salesforce).put("periods", periods));
		}
		return new JSONObject().put("total", plans.size()).put("entry", entries);
	}

	/**
	 * sService=2: a billing for periodId. The period's own discount comes off its price, then a
	 * known discountCode takes its percent of the rest; an unknown code is no discount. A billing
	 * with nothing left to pay activates the plan at once.
	 */
	private void billing(final Exchange exchange) {
		User user = user(exchange);
		if (user == null) {
			return;
		}
		Period period = null;
		for (Plan plan : plans) {
			for (Period p : plan.periods) {
				if (String.valueOf(p.id).equals(exchange.param("periodId"))) {
					period = p;
				}
			}
		}
		if (period == null) {
			exchange.error("Unknown subscription period.");
			return;
		}
		BigDecimal price = period.price.subtract(percent(period.price, period.discount));
		BigDecimal code = exchange.param("discountCode") == null ? null
				: discountCodes.get(exchange.param("discountCode").toUpperCase());
		Billing billing = new Billing();
		billing.id = billings.size() + 1;
		billing.user = user;
		billing.period = period;
		billing.codeAmount = code == null ? BigDecimal.ZERO.setScale(2) : percent(price, code);
		billing.total = price.subtract(billing.codeAmount).setScale(2, RoundingMode.HALF_EVEN);
		billings.add(billing);
		if (billing.total.signum() <= 0) {
			activate(user, period);
		}
		exchange.raw("billingId", billing.id);
		exchange.raw("discountCodeAmmount", billing.codeAmount.toPlainString());
		exchange.raw("totalAmmount", billing.total.toPlainString());
	}

	private static BigDecimal percent(final BigDecimal amount, final BigDecimal percent) {
		return amount.multiply(percent).divide(HUNDRED, 2, RoundingMode.HALF_EVEN);
	}

	/** Puts the user on the period's plan from now for its months. */
	static void activate(final User user, final Period period) {
		Plan plan = period.plan;
		Calendar end = Calendar.getInstance();
		user.startTime = end.getTimeInMillis();
		end.add(Calendar.MONTH, period.months);
		user.endTime = end.getTimeInMillis();
		user.isDefault = false;
		user.maxUsers = plan.participants;
		user.maxConferences = plan.conferences;
		user.callback = plan.callback;
		user.skype = plan.skype;
		user.history = plan.history;
		user.sms = plan.sms;
		user.recording = plan.recording;
		user.google = plan.google;
		user.linkedin = plan.linkedin;
		user.plaxo = plan.plaxo;
		user.crm = plan.salesforce;
	}
}
