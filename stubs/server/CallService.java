/*
 * Part of the conference server stand-in: running calls and conferences. It can't ring phones:
 * a leg it is asked to dial answers on the next status read (CheckStatus, the active call, a
 * participant's PIN lookup, a take of pushes, or the monitor-conf poll, which lets it ring briefly
 * first). Routes:
 * /clicktodial/roamingcaller.php (a two-party call), /clicktodial/roamingcaller_cb.php sServices
 * 3,4,5,6,9,11,12,22,23,24,27,29,30,31,43, /clicktodial/participant 1,7,8 and the
 * /clicktodial/monitor-conf long poll.
 */
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

public class CallService {

	private static final String CB = "/clicktodial/roamingcaller_cb.php";
	private static final String PARTICIPANT = "/clicktodial/participant";
	/** First body byte of a monitor-conf answer; any other value tells the app the call ended. */
	static final int ANSWERED = 224, CHANGED = 204, RENEW = 207, ENDED = 0;
	/** How long a poll waits for a change, and how long a dialled leg rings during a poll. */
	static final long POLL_MS = 1000, RING_MS = 250;

	enum State { IDLE, DIALING, JOINED, PRIVATE }

	/** One phone of a call: the organizer's or a participant's. */
	static class Leg {
		String phone, id, name, email, pin, uuid;
		State state = State.IDLE;
	}

	/** A two-party call (channel only) or a conference (room). */
	static class Call {
		String room, channel, name, organizer;
		User user;
		boolean recorded, started, ended, announced;
		final List<Leg> legs = new ArrayList<Leg>();
		long event;
	}

	private final ConferenceServer server;
	final List<Call> calls = new ArrayList<Call>();
	/** The push messages sent, each {phone, payload}, until the run's push service takes them. */
	private final List<String[]> pushes = new ArrayList<String[]>();
	private long events = 1000;
	private int rooms = 7000;
	private int channels = 500;

	CallService(final ConferenceServer server) {
		this.server = server;
		server.route("/clicktodial/roamingcaller.php", -1, this::startSingleCall);
		server.route(CB, 5, this::prepare);
		server.route(CB, 6, this::start);
		server.route(CB, 27, this::nonce);
		server.route(CB, 3, this::status);
		server.route(CB, 4, e -> dial(e, State.DIALING));
		server.route(CB, 22, e -> dial(e, State.PRIVATE));
		server.route(CB, 12, this::hangUp);
		server.route(CB, 23, e -> attended(e, State.IDLE));
		server.route(CB, 24, e -> attended(e, State.JOINED));
		server.route(CB, 31, this::invite);
		server.route(CB, 11, this::convert);
		server.route(CB, 29, this::stop);
		server.route(CB, 30, this::stop);
		server.route(CB, 43, this::participantNonce);
		server.route(CB, 9, this::activeCall);
		server.route(PARTICIPANT, 1, this::byPin);
		server.route(PARTICIPANT, 7, this::connect);
		server.route(PARTICIPANT, 8, this::disconnect);
		server.route("/clicktodial/monitor-conf", -1, this::monitor);
	}

	/** roamingcaller.php: calls the organizer back (answered) and dials sNumber. */
	private void startSingleCall(final Exchange e) {
		User user = server.caller(e);
		if (user == null) {
			return;
		}
		Call call = new Call();
		call.channel = "ch" + ++channels;
		call.user = user;
		call.organizer = e.param("sExt");
		call.recorded = "yes".equals(e.param("should_record"));
		call.started = true;
		leg(call, call.organizer, user.name, user.email).state = State.JOINED;
		leg(call, e.param("sNumber"), null, null).state = State.DIALING;
		calls.add(call);
		changed(call);
		e.raw("event-nonce", call.event);
		e.raw("channel_id", call.channel);
	}

	/** 5: a room with a PIN for each of sConfExt0..sConfExt(sNumExt-1); nobody is dialled yet. */
	private void prepare(final Exchange e) {
		User user = server.caller(e);
		if (user == null) {
			return;
		}
		Call call = new Call();
		call.room = String.valueOf(++rooms);
		call.user = user;
		call.organizer = e.param("sExt");
		call.recorded = "true".equals(e.param("rec_conf"));
		call.event = events;
		leg(call, call.organizer, user.name, user.email).pin = user.pin;
		for (int k = 0; k < e.intParam("sNumExt", 0); k++) {
			Leg leg = leg(call, e.param("sConfExt" + k), e.param("sName" + k), e.param("sEmail" + k));
			e.raw("conf-participant-pin" + k, leg.pin);
		}
		calls.add(call);
		e.raw("room-number", call.room);
	}

	/** 6: starts a prepared room, dialling the organizer and every participant. */
	private void start(final Exchange e) {
		Call call = call(e);
		if (call != null) {
			call.started = true;
			for (Leg leg : call.legs) {
				leg.state = State.DIALING;
			}
			changed(call);
		}
	}

	/** 27: the latest nonce of the caller's call. */
	private void nonce(final Exchange e) {
		User user = server.caller(e);
		if (user != null) {
			Call call = active(user);
			e.raw("event-nonce", call == null ? events : call.event);
		}
	}

	/** 3: the phones in the call and those being dialled, with the call's latest nonce. */
	private void status(final Exchange e) {
		Call call = call(e);
		if (call == null) {
			return;
		}
		answer(call);
		StringBuilder joined = new StringBuilder(), joining = new StringBuilder();
		for (Leg leg : call.legs) {
			StringBuilder list = leg.state == State.JOINED ? joined : leg.state == State.DIALING ? joining : null;
			if (list != null) {
				list.append(list.length() > 0 ? "," : "").append(leg.phone);
			}
		}
		if (joined.length() > 0) {
			e.raw("conf-participants", joined);
		}
		if (joining.length() > 0) {
			e.raw("conf-participants-joining", joining);
		}
		e.raw("event-nonce", call.event);
	}

	/** 4 dials sNumber into the call; 22 calls it privately, answered at once (the attended leg). */
	private void dial(final Exchange e, final State state) {
		Call call = call(e);
		if (call != null) {
			Leg leg = leg(call, e.param("sNumber"), null, null);
			leg.state = state;
			if (state == State.DIALING) {
				changed(call);
			}
		}
	}

	/** 12: hangs up sNumber's leg. */
	private void hangUp(final Exchange e) {
		Call call = call(e);
		Leg leg = call == null ? null : find(call, e.param("sNumber"));
		if (leg != null) {
			leg.state = State.IDLE;
			left(call);
		} else if (call != null) {
			e.error("This phone is not in the call.");
		}
	}

	/** 23 ends the attended leg, 24 brings it into the conference. */
	private void attended(final Exchange e, final State state) {
		Call call = call(e);
		if (call == null) {
			return;
		}
		for (Leg leg : call.legs) {
			if (leg.state == State.PRIVATE) {
				leg.state = state;
				changed(call);
				return;
			}
		}
		e.error("There is no private call.");
	}

	/** 31: adds sNumber to the conference with a PIN and the gateway to dial in through. */
	private void invite(final Exchange e) {
		Call call = call(e);
		if (call != null) {
			Leg leg = leg(call, e.param("sNumber"), e.param("sName"), e.param("sEmail"));
			e.raw("conf-participant-pin", leg.pin);
			e.raw("conf-participant-gateway", call.user.dialIn);
			changed(call);
		}
	}

	/** 11: turns the caller's two-party call into a conference room. */
	private void convert(final Exchange e) {
		User user = server.caller(e);
		Call call = user == null ? null : active(user);
		if (user == null) {
			return;
		} else if (call == null || call.room != null) {
			e.error("There is no two-party call to turn into a conference.");
			return;
		}
		call.room = String.valueOf(++rooms);
		call.recorded |= "true".equals(e.param("rec_conf"));
		changed(call);
		e.raw("room-number", call.room);
	}

	/** 29 ends the caller's call; 30 the call of channelid or sRoom. */
	private void stop(final Exchange e) {
		Call call = call(e);
		if (call != null) {
			end(call);
		}
	}

	/** 43: the nonce of the running conference of a participant's PIN and uuid. */
	private void participantNonce(final Exchange e) {
		Leg leg = legByPin(e);
		if (leg != null && !leg.uuid.equals(e.param("uuid"))) {
			e.error("Unknown participant.");
		} else if (leg != null) {
			e.raw("event-nonce", callOf(leg).event);
		}
	}

	/** 9: the caller's running call. */
	private void activeCall(final Exchange e) {
		User user = server.caller(e);
		Call call = user == null ? null : active(user);
		if (user == null) {
			return;
		} else if (call == null) {
			e.error("There is no active call.");
			return;
		}
		answer(call);
		if (call.room != null) {
			e.raw("room-number", call.room);
		}
		e.raw("conf-recorded", call.recorded);
		e.raw("num-participants", call.legs.size());
		for (int i = 1; i <= call.legs.size(); i++) {
			Leg leg = call.legs.get(i - 1);
			if (leg.state == State.DIALING) {
				e.raw("conf-participants-joining" + i, leg.phone);
			}
			details(e, leg, i);
		}
	}

	/** participant 1: the conference of conf-participant-pin, without a room until it starts. */
	private void byPin(final Exchange e) {
		String pin = e.param("conf-participant-pin");
		Leg asking = null;
		for (Call call : calls) {
			for (Leg leg : call.legs) {
				if (!call.ended && pin != null && pin.equals(leg.pin)) {
					asking = leg;
				}
			}
		}
		if (asking == null) {
			e.error("No conference has this PIN.");
			return;
		}
		Call call = callOf(asking);
		answer(call);
		if (call.name != null) {
			e.raw("conf_name", call.name);
		}
		e.encoded("organizer", call.organizer);
		e.raw("conf-recorded", call.recorded);
		if (call.started) {
			e.raw("room-number", call.room);
		}
		e.raw("num-participants", call.legs.size());
		for (int i = 1; i <= call.legs.size(); i++) {
			details(e, call.legs.get(i - 1), i);
		}
		e.raw("uuid", asking.uuid);
		e.raw("is_callback", call.user.callback);
	}

	/** participant 7: dials the phone of conf-participant-pin into its conference. */
	private void connect(final Exchange e) {
		Leg leg = legByPin(e);
		if (leg != null) {
			leg.state = State.DIALING;
			changed(callOf(leg));
		}
	}

	/** participant 8: hangs up the phone of conf-participant-pin. */
	private void disconnect(final Exchange e) {
		Leg leg = legByPin(e);
		if (leg != null) {
			leg.state = State.IDLE;
			left(callOf(leg));
		}
	}

	/**
	 * monitor-conf: waits until the call changes after nonce (224 when a two-party call was
	 * answered, 204 otherwise), the call ends, or POLL_MS pass (207: renew the nonce).
	 */
	private void monitor(final Exchange e) throws java.io.IOException {
		Call call = null;
		for (Call c : calls) {
			if (c.room != null && c.room.equals(e.param("room"))
					|| c.channel != null && c.channel.equals(e.param("channelid"))) {
				call = c;
			}
		}
		long nonce = 0;
		try {
			nonce = Long.parseLong(e.param("nonce"));
		} catch (NumberFormatException ex) {
			// no nonce yet: every change is news
		}
		long deadline = System.currentTimeMillis() + POLL_MS;
		int code = RENEW;
		try {
			while (true) {
				if (call == null || call.ended) {
					code = ENDED;
					break;
				} else if (call.event > nonce) {
					code = call.room == null ? ANSWERED : CHANGED;
					break;
				} else if (ringing(call)) {
					server.wait(RING_MS);
					answer(call);
					continue;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				server.wait(left);
			}
		} catch (InterruptedException ex) {
			throw new java.io.InterruptedIOException();
		}
		e.body = new byte[] { (byte) code };
		e.contentType = "application/octet-stream";
	}

	/** The call of sRoom or channelid, or the caller's running one; null after an error. */
	private Call call(final Exchange e) {
		User user = server.caller(e);
		if (user == null) {
			return null;
		}
		for (Call call : calls) {
			if (call.user == user && !call.ended
					&& (e.param("sRoom") != null && e.param("sRoom").equals(call.room)
					|| e.param("channelid") != null && e.param("channelid").equals(call.channel))) {
				return call;
			}
		}
		Call call = e.param("channelid") == null && (e.param("sRoom") == null || "null".equals(e.param("sRoom")))
				? active(user) : null;
		if (call == null) {
			e.error("There is no such call.");
		}
		return call;
	}

	/** The user's latest call that has not ended. */
	private Call active(final User user) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).user == user && !calls.get(i).ended) {
				return calls.get(i);
			}
		}
		return null;
	}

	/** The leg of phone, added with a new PIN when the call has none. */
	private Leg leg(final Call call, final String phone, final String name, final String email) {
		Leg leg = find(call, phone);
		if (leg == null) {
			leg = new Leg();
			leg.phone = phone;
			leg.id = phone;
			leg.name = name;
			leg.email = email;
			leg.pin = server.newPin();
			leg.uuid = UUID.randomUUID().toString();
			call.legs.add(leg);
		}
		return leg;
	}

	private static Leg find(final Call call, final String phone) {
		for (Leg leg : call.legs) {
			if (leg.phone.equals(phone)) {
				return leg;
			}
		}
		return null;
	}

	/** The leg of conf-participant-pin in a running conference; null after an error. */
	private Leg legByPin(final Exchange e) {
		for (Call call : calls) {
			for (Leg leg : call.legs) {
				if (call.started && !call.ended && e.param("conf-participant-pin") != null
						&& e.param("conf-participant-pin").equals(leg.pin)) {
					return leg;
				}
			}
		}
		e.error("The conference of this PIN is not running.");
		return null;
	}

	private Call callOf(final Leg leg) {
		for (Call call : calls) {
			if (call.legs.contains(leg)) {
				return call;
			}
		}
		return null;
	}

	private static void details(final Exchange e, final Leg leg, final int i) {
		e.raw("conf-participant" + i, leg.phone + (leg.state == State.JOINED ? ";1" : ";0"));
		e.raw("conf-participant-id" + i, leg.id);
		e.raw("conf-participant-pin" + i, leg.pin);
		if (leg.name != null) {
			e.raw("conf-participant-name" + i, leg.name);
		}
		if (leg.email != null) {
			e.raw("conf-participant-email" + i, leg.email);
		}
	}

	private static boolean ringing(final Call call) {
		for (Leg leg : call.legs) {
			if (leg.state == State.DIALING) {
				return true;
			}
		}
		return false;
	}

	/** A status read: the legs being dialled answer. */
	private void answer(final Call call) {
		if (ringing(call) && !call.ended) {
			for (Leg leg : call.legs) {
				if (leg.state == State.DIALING) {
					leg.state = State.JOINED;
				}
			}
			changed(call);
		}
	}

	/** After a leg hangs up: a two-party call, or a conference nobody is on, ends. */
	private void left(final Call call) {
		for (Leg leg : call.legs) {
			if (call.room != null && leg.state != State.IDLE) {
				changed(call);
				return;
			}
		}
		end(call);
	}

	private void end(final Call call) {
		for (Leg leg : call.legs) {
			leg.state = State.IDLE;
		}
		call.ended = true;
		changed(call);
	}

	private void changed(final Call call) {
		call.event = ++events;
		server.notifyAll();
		if (call.started) {
			push(call);
		}
	}

	/**
	 * Takes the payloads pushed to phone since the last take, oldest first. Reporting is a status
	 * read: afterwards the legs being dialled in the phone's calls answer.
	 */
	public List<String> takePushes(final String phone) {
		synchronized (server) {
			List<String> taken = new ArrayList<String>();
			for (Iterator<String[]> it = pushes.iterator(); it.hasNext();) {
				String[] push = it.next();
				if (push[0].equals(phone)) {
					taken.add(push[1]);
					it.remove();
				}
			}
			for (Call call : calls) {
				if (find(call, phone) != null) {
					answer(call);
				}
			}
			return taken;
		}
	}

	/**
	 * Pushes the call's new state to each of its phones, in the form PushMessage reads: a
	 * two-party call starting (1), answered (2), a conference starting (5) or changed (6), and
	 * the end (3).
	 */
	private void push(final Call call) {
		StringBuilder p = new StringBuilder();
		Leg callee = call.legs.size() > 1 ? call.legs.get(1) : call.legs.get(0);
		int type = call.ended ? 3 : call.room == null ? (callee.state == State.JOINED ? 2 : 1)
				: call.announced ? 6 : 5;
		p.append(type).append(';').append(System.currentTimeMillis()).append(";o=").append(call.organizer)
				.append(";r=").append(call.recorded);
		if (call.name != null) {
			p.append(";cn=").append(ConferenceServer.encode(call.name));
		}
		if (type <= 3) {
			p.append(";p=").append(callee.phone).append(";ch=").append(call.channel);
		} else {
			p.append(";room=").append(call.room).append(";num=").append(call.legs.size());
			for (Leg leg : call.legs) {
				p.append(";p=").append(leg.phone).append("|s=").append("djca".charAt(leg.state.ordinal()))
						.append("|id=").append(leg.id).append("|pin=").append(leg.pin)
						.append("|uuid=").append(leg.uuid);
				if (leg.name != null) {
					p.append("|n=").append(ConferenceServer.encode(leg.name));
				}
				if (leg.email != null) {
					p.append("|e=").append(ConferenceServer.encode(leg.email));
				}
			}
		}
		call.announced = true;
		for (Leg leg : call.legs) {
			pushes.add(new String[] { leg.phone, p.toString() });
		}
	}
}
