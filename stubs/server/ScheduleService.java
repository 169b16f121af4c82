/*
 * Part of the conference server stand-in: the scheduled conferences of
 * /clicktodial/roamingcaller_cb.php, sService 7 (save), 16 (read) and 8 (delete).
 */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class ScheduleService {

	private static final String PATH = "/clicktodial/roamingcaller_cb.php";
	/** Occurrences looked at before a series counts as over. */
	private static final int MAX_OCCURRENCES = 5000;

	/** A scheduled conference, or one changed occurrence of a series (parentId > 0). */
	static class Conference {
		int id;
		int parentId = -1;
		User owner;
		String organizer;
		String name;
		String zone;
		long start;
		int alert;
		int duration;
		boolean email;
		boolean sms;
		boolean waitHost;
		boolean record;
		/** Each participant: phone, email, name, pin; null where not given. */
		List<String[]> participants = new ArrayList<String[]>();
		/** The recur_* fields (and daily_recur_type) as the app sent them; empty when not recurring. */
		Map<String, String> recurrence = new LinkedHashMap<String, String>();
		/** Occurrences (their start) taken out of the series. */
		Set<Long> exceptions = new HashSet<Long>();
	}

	private final ConferenceServer server;
	private final List<Conference> conferences = new ArrayList<Conference>();
	private int nextId = 1;

	ScheduleService(final ConferenceServer server) {
		this.server = server;
		server.route(PATH, 7, this::save);
		server.route(PATH, 16, this::read);
		server.route(PATH, 8, this::delete);
	}

	/**
	 * sService=7: a new conference, or with dbId a change to one; with recur_except_date as well,
	 * one occurrence of that series becomes a conference of its own.
	 */
	private void save(final Exchange exchange) {
		User user = server.caller(exchange);
		if (user == null) {
			return;
		}
		long except = Long.parseLong(exchange.params.getOrDefault("recur_except_date", "-1"));
		Conference conf;
		Conference old = null;
		int dbId = exchange.intParam("dbId", -1);
		if (dbId > 0) {
			old = find(user, dbId);
			if (old == null) {
				exchange.error("The conference was not found.");
				return;
			}
		}
		if (old != null && except <= 0) {
			conf = old;
		} else {
			conf = new Conference();
			conf.id = nextId++;
			conf.owner = user;
			if (old != null) {
				// The app sends the occurrence's start in milliseconds; occurrences fall on whole seconds.
				old.exceptions.add(except / 1000 * 1000);
				conf.parentId = old.id;
			}
			conferences.add(conf);
		}
		conf.organizer = exchange.param("sExt");
		conf.name = exchange.param("sDescription");
		conf.zone = exchange.param("sTimeZoneName");
		conf.start = Long.parseLong(exchange.param("sStartDate"));
		conf.alert = exchange.intParam("sAlarmMinutes", 0);
		conf.duration = exchange.intParam("duration-in-minutes", 0);
		conf.email = "true".equals(exchange.param("sendEmail"));
		conf.sms = "true".equals(exchange.param("sendSMS"));
		conf.waitHost = "true".equals(exchange.param("conf-wait-host"));
		conf.record = "true".equals(exchange.param("rec_conf"));
		List<String[]> before = conf.participants;
		conf.participants = new ArrayList<String[]>();
		for (int i = 0; i < exchange.intParam("sNumExt", 0); i++) {
			String phone = empty(exchange.param("sConfExt" + i));
			String pin = null;
			for (String[] p : before) {
				if (phone != null && phone.equals(p[0])) {
					pin = p[3];
				}
			}
			conf.participants.add(new String[] {phone, empty(exchange.param("sEmail" + i)),
					empty(exchange.param("sName" + i)), pin == null ? server.newPin() : pin});
			exchange.raw("conf-participant-pin" + i, conf.participants.get(i)[3]);
			exchange.raw("conf-participant-gateway" + i, user.dialIn);
		}
		conf.recurrence.clear();
		if (except <= 0) {
			for (Map.Entry<String, String> field : exchange.params.entrySet()) {
				if (field.getKey().startsWith("recur_") || field.getKey().equals("daily_recur_type")) {
					conf.recurrence.put(field.getKey(), field.getValue());
				}
			}
		}
	}

	/** sService=16: the caller's conferences, soonest first, in numbered headers. */
	private void read(final Exchange exchange) {
		User user = server.caller(exchange);
		if (user == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		List<Conference> own = new ArrayList<Conference>();
		for (Conference conf : conferences) {
			if (conf.owner == user) {
				own.add(conf);
			}
		}
		Collections.sort(own, new Comparator<Conference>() {
			@Override
			public int compare(final Conference a, final Conference b) {
				return Long.compare(shown(a, now), shown(b, now));
			}
		});
		exchange.raw("num-conferences", own.size());
		for (int i = 0; i < own.size(); i++) {
			Conference conf = own.get(i);
			exchange.raw("dbId" + i, conf.id);
			exchange.raw("conf_name" + i, conf.name);
			exchange.raw("conf_start" + i, conf.start);
			exchange.raw("conf_alert" + i, conf.alert);
			exchange.raw("duration-in-minutes" + i, conf.duration);
			exchange.raw("conf_time_zone" + i, conf.zone);
			exchange.raw("conf_utc_offs" + i, TimeZone.getTimeZone(conf.zone).getOffset(conf.start));
			// The organizer comes first in the lists; the app leaves out the entry with its phone.
			StringBuilder phones = new StringBuilder(conf.organizer);
			StringBuilder emails = new StringBuilder(conf.owner.email);
			StringBuilder names = new StringBuilder(orNull(conf.owner.name));
			StringBuilder pins = new StringBuilder(conf.owner.pin);
			for (String[] p : conf.participants) {
				phones.append(',').append(orNull(p[0]));
				emails.append(',').append(orNull(p[1]));
				names.append(',').append(orNull(p[2]));
				pins.append(',').append(p[3]);
			}
			exchange.raw("conf-participants" + i, phones);
			exchange.raw("conf-participant-emails" + i, emails);
			exchange.raw("conf-participant-names" + i, names);
			exchange.raw("conf-participant-pins" + i, pins);
			exchange.raw("conf-recorded" + i, conf.record);
			exchange.raw("conf-email-invite" + i, conf.email);
			exchange.raw("conf-sms-alert" + i, conf.sms);
			exchange.raw("conf-wait-host" + i, conf.waitHost);
			exchange.encoded("organizer" + i, conf.organizer);
			if (conf.parentId > 0) {
				exchange.raw("conf-parent-id" + i, conf.parentId);
			}
			if (!conf.recurrence.isEmpty()) {
				for (Map.Entry<String, String> field : conf.recurrence.entrySet()) {
					exchange.raw(field.getKey() + i, field.getValue());
				}
				exchange.raw("recur_next_scheduled" + i, next(conf, now));
			}
		}
	}

	/** sService=8: deletes a conference (with its changed occurrences), or with recur_except_date one occurrence. */
	private void delete(final Exchange exchange) {
		User user = server.caller(exchange);
		if (user == null) {
			return;
		}
		Conference conf = find(user, exchange.intParam("dbId", -1));
		if (conf == null) {
			exchange.error("The conference was not found.");
			return;
		}
		long except = Long.parseLong(exchange.params.getOrDefault("recur_except_date", "-1"));
		if (except > 0 && !conf.recurrence.isEmpty()) {
			conf.exceptions.add(except);
			return;
		}
		for (int i = conferences.size() - 1; i >= 0; i--) {
			if (conferences.get(i) == conf || conferences.get(i).parentId == conf.id) {
				conferences.remove(i);
			}
		}
	}

	private Conference find(final User user, final int id) {
		for (Conference conf : conferences) {
			if (conf.id == id && conf.owner == user) {
				return conf;
			}
		}
		return null;
	}

	/** The time a conference is listed by: its next occurrence, or its start. */
	private static long shown(final Conference conf, final long now) {
		long next = conf.recurrence.isEmpty() ? 0 : next(conf, now);
		return next > 0 ? next : conf.start;
	}

	/** The start of the series' first occurrence not over by now and not taken out; 0 if none. */
	static long next(final Conference conf, final long now) {
		Map<String, String> r = conf.recurrence;
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		time.setTimeZone(TimeZone.getTimeZone("GMT"));
		long start;
		try {
			start = day.parse(r.get("recur_start_date")).getTime() + time.parse(r.get("recur_start_time")).getTime();
		} catch (ParseException | NullPointerException e) {
			start = conf.start;
		}
		TimeZone zone = TimeZone.getTimeZone(conf.zone);
		day.setTimeZone(zone);
		String end = r.get("recur_end_date");
		Calendar first = Calendar.getInstance(zone);
		first.setTimeInMillis(start);
		Calendar at = (Calendar) first.clone();
		for (int n = 0; n < MAX_OCCURRENCES; n++) {
			if (!occurrence(r, first, at, n)) {
				continue;
			}
			long t = at.getTimeInMillis();
			if (end != null && day.format(t).compareTo(end) > 0) {
				return 0;
			}
			if (t >= start && t + conf.duration * 60000L > now && !conf.exceptions.contains(t)) {
				return t;
			}
		}
		return 0;
	}

	/**
	 * Sets at to the n-th candidate of the pattern (days for daily and weekly, months for monthly,
	 * years for yearly, counted from the series start); false when that candidate is no occurrence.
	 */
	private static boolean occurrence(final Map<String, String> r, final Calendar first, final Calendar at,
			final int n) {
		at.setTimeInMillis(first.getTimeInMillis());
		String pattern = r.get("recur_pattern").toUpperCase();
		if (pattern.equals("D") || pattern.equals("WD")) {
			at.add(Calendar.DAY_OF_MONTH, n);
			if (!"d".equalsIgnoreCase(r.get("daily_recur_type"))) {
				int weekday = at.get(Calendar.DAY_OF_WEEK);
				return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
			}
			return n % interval(r, "recur_day_interval") == 0;
		} else if (pattern.equals("W")) {
			at.add(Calendar.DAY_OF_MONTH, n);
			long weeks = (n + first.get(Calendar.DAY_OF_WEEK) - 1) / 7;
			return weeks % interval(r, "recur_week_interval") == 0
					&& lists(r.get("recur_days_of_week"), at.get(Calendar.DAY_OF_WEEK));
		} else if (pattern.equals("M")) {
			if (n % interval(r, "recur_month_interval") != 0) {
				return false;
			}
			at.set(Calendar.DAY_OF_MONTH, 1);
			at.add(Calendar.MONTH, n);
			return day(r, at, first);
		} else if (pattern.equals("Y")) {
			if (n % interval(r, "recur_year_interval") != 0) {
				return false;
			}
			at.set(Calendar.DAY_OF_MONTH, 1);
			at.add(Calendar.YEAR, n);
			at.set(Calendar.MONTH, Integer.parseInt(r.get("recur_month")));
			return day(r, at, first);
		}
		return false;
	}

	/**
	 * Moves at, the first of its month, to the day of month, or to the which-th (5: last) day of
	 * week of the rule; to the series start's day of month when the rule names neither.
	 */
	private static boolean day(final Map<String, String> r, final Calendar at, final Calendar first) {
		int dayOfMonth = number(r.get("recur_day_of_month"));
		int dayOfWeek = number(r.get("recur_day_of_week"));
		int which = number(r.get("recur_which_day_of_week"));
		int last = at.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (dayOfMonth <= 0 && (dayOfWeek <= 0 || which <= 0)) {
			dayOfMonth = first.get(Calendar.DAY_OF_MONTH);
		}
		if (dayOfMonth > 0) {
			if (dayOfMonth > last) {
				return false;
			}
			at.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			return true;
		}
		int firstMatch = 1 + (dayOfWeek - at.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		int d = which >= 5 ? firstMatch + (last - firstMatch) / 7 * 7 : firstMatch + (which - 1) * 7;
		at.set(Calendar.DAY_OF_MONTH, d);
		return d <= last;
	}

	private static boolean lists(final String days, final int dayOfWeek) {
		if (days == null) {
			return false;
		}
		for (String d : days.split(",")) {
			if (d.trim().equals(String.valueOf(dayOfWeek))) {
				return true;
			}
		}
		return false;
	}

	/** An interval of the rule; 0 or missing counts as 1. */
	private static int interval(final Map<String, String> r, final String key) {
		return Math.max(1, number(r.get(key)));
	}

	private static int number(final String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String empty(final String value) {
		return value == null || value.equals("") ? null : value;
	}

	private static String orNull(final String value) {
		return value == null || value.equals("") ? "<null>" : value;
	}
}
