/*
 * Holds shared string keys, default server hosts and integer codes as public static constants, so
 * any code that writes a value and any code that reads it agree by referring to the same field.
 * The three host getters read a system property on each call and fall back to the matching
 * constant, so the server, events and datagram hosts can be changed without editing the defaults.
 * The integer codes fall into two bands: service requests numbered 1 to 43, and load or refresh
 * callbacks numbered 100 to 113. The one helper, urlEncode, form-encodes a string.
 */
package com.welmedex.android.model;

import java.net.URLEncoder;

public class ParamConstants {

	/**
	 * Constants storing application wide values, mostly headers.
	 */

	public static final String ROOM_NUMBER_HEADER = "room-number";
	/**
	 * These keys are matched by their exact text, so renaming a value breaks any pairing that
	 * still uses the old text, even when the field name stays the same.
	 */
	public static final String CONFERENCE_PARTICIPANT_EMAIL = "conf-participant-email";
	public static final String CONFERENCE_PARTICIPANT_GATEWAY = "conf-participant-gateway";
	public static final String CONFERENCE_PARTICIPANT_PIN = "conf-participant-pin";
	public static final String CONFERENCE_PARTICIPANT_NAME = "conf-participant-name";
	public static final String CONFERENCE_PARTICIPANT = "conf-participant";
	public static final String CONFERENCE_PARENT_ID = "conf-parent-id";
	public static final String GATEWAYS_OUTPUT_FILE = "PanatonGateways";
	public static final String EVENT_NONCE = "event-nonce";
	public static final String CONFERENCE_PARTICIPANTS = "conf-participants";
	public static final String CONFERENCE_PARTICIPANTS_JOINING = "conf-participants-joining";
	public static final String CONFERENCE_PARTICIPANT_ID = "conf-participant-id";
	public static final String CONFERENCE_PARTICIPANTS_NAMES = "conf-participant-names";
	public static final String CONFERENCE_PARTICIPANTS_PINS = "conf-participant-pins";
	public static final String CONFERENCE_EMAIL_INVITE = "conf-email-invite";
	public static final String CONFERENCE_EMAILS = "conf-participant-emails";
	public static final String CONFERENCE_SMS_ALERT = "conf-sms-alert";
	public static final String CONFERENCE_WAIT_HOST = "conf-wait-host";
	public static final String CONFERENCE_RECORDED = "conf-recorded";
	public static final String GATEWAY_DEFAULT = "gateway-default";
	public static final String GATEWAY_COUNTRY = "gateway-county";
	public static final String GATEWAY_NUMBERS = "gateway-numbers";
	public static final String GATEWAY_PREFIX = "gateway-prefix";
	public static final String TAB_IDEX = "tab-index";
	public static final String NUM_GATEWAYS = "num-gateways";
	public static final String NUM_PARTICIPANTS_HEADER = "num-participants";
	public static final String ERROR_HEADER = "error-response";
	public static final String ERROR_CONFERENCE = "error-conference";
	/**
	 * Unlike the hyphenated keys around it, this value uses an underscore, so it must be used
	 * exactly as written.
	 */
	public static final String CHANNEL_ID_HEADER = "channel_id";
	public static final String NUM_CONFERENCES_HEADER = "num-conferences";
	public static final String DURATION_IN_MINUNTES = "duration-in-minutes";
	/**
	 * This is the default HTTPS base for the conference server. Read it through getConfServerHost
	 * so that the conf.server.host property can replace it.
	 */
	public static final String ConfServerHost = "https://phone.conference.example";
	public static final String ConfEventsHost = "https://phone-events.conference.example";
	/**
	 * Unlike the two URL constants above, this is a bare host name with no scheme or path.
	 * getConfDatagramHost returns it as it is.
	 */
	public static final String ConfDatagramServer = "phone.conference.example";
	public static final String HelpUrl = "http://help.conference.example/knowledgebase.php?category=5";
	public static final String SipUsername = "SIP_USERNAME_PLACEHOLDER";
	public static final String SipPassword = "SIP_PASSWORD_PLACEHOLDER";
	public static final String SipDomain = "sip.conference.example";
	/**
	 * These values are qualified with the package name, which keeps them apart from the short
	 * hyphenated keys above even when two describe the same kind of data.
	 */
	public static final String CONFERENCE_PARTICIPANTS_PARAM = "com.welmedex.android.roamingcaller.Conference.Participants";
	public static final String CONFERENCE_PARTICIPANT_PARAM = "com.welmedex.android.roamingcaller.Conference.Participant";
	public static final String CALL_DETAILS_PARAM = "com.welmedex.android.roamingcaller.Conference.CallDetails";
	public static final String CALL_PARTICPANT_DETAILS_PARAM = "com.welmedex.android.roamingcaller.Conference.CallParticipantDetails";
	public static final String SCHEDULED_CONFERENCE_PARAM = "com.welmedex.android.roamingcaller.Conference.scheduledConference";
	public static final String PUSH_MESSAGE_PARAM = "com.welmedex.android.roamingcaller.model.PushMessage";
	public static final String ORGANIZER_PHONE = "organizer";
	public static final String ADDON_ENDPOINT = "/clicktodial/services/Addons.AddonsHttpsEndpoint/";
	public static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";
	public static final String UUID = "uuid";
	public static final String DB_ID = "dbId";
	/**
	 * The conf_ keys use underscores rather than hyphens, so they form a separate naming set from
	 * the conf- keys above.
	 */
	public static final String CONF_START = "conf_start";

	public static final String CONF_NAME = "conf_name";
	public static final String CONF_TIME_ZONE = "conf_time_zone";
	public static final String CONF_UTC_OFFS = "conf_utc_offs";
	public static final String CONF_ALERT = "conf_alert";
	public static final String SUB_IS_CALLBACK = "is_callback";
	public static final String SEARCH_CONTACT = "com.welmedex.android.roamingcaller.Search";
	public static final String STARRED_CONTACTS = "starred.contacts";

	// Push messages parameters.
	public static final String PUSH_CONFERENCE_STATUS_PARAM = "com.welmedex.android.roamingcaller.PushConferenceStatus";
	/**
	 * These push keys follow the same package-qualified form as PUSH_CONFERENCE_STATUS_PARAM
	 * above.
	 */
	public static final String PUSH_CALL_CONNECTED_PARAM = "com.welmedex.android.roamingcaller.PushCallConnected";
	public static final String PUSH_CALL_END_PARAM = "com.welmedex.android.roamingcaller.PushCallEnd";

	// Service codes.
	public static final int CONFERENCE_SERVICE = 1;

	/**
	 * The single-argument URLEncoder.encode uses the platform default charset and form encoding,
	 * so "a b&c" becomes "a+b%26c".
	 */
	public static String urlEncode(final String string) {
		return URLEncoder.encode(string);
	}

	/**
	 * The hosts below are the constants unless the system properties "conf.server.host",
	 * "conf.events.host" and "conf.datagram.host" name others.
	 */
	public static String getConfServerHost() {
		return System.getProperty("conf.server.host", ConfServerHost);
	}

	public static String getConfEventsHost() {
		// This follows the same fallback as getConfServerHost, keyed by conf.events.host.
		return System.getProperty("conf.events.host", ConfEventsHost);
	}

	public static String getConfDatagramHost() {
		// This falls back to the scheme-less ConfDatagramServer. A conf.datagram.host override
		// should likewise be a bare host name.
		return System.getProperty("conf.datagram.host", ConfDatagramServer);
	}

	/**
	 * The service codes are plain ints and are not listed in numeric order; for example, 4 follows
	 * 5. Anything that compares against them goes by value, not by position in this class.
	 */
	public static final int CHECK_CONFERENCE_STATUS_SERVICE = 3;
	public static final int PREPARE_CONFERENCE_SERVICE = 5;
	public static final int JOIN_CONFERENCE_PARTICIPANT_SERVICE = 4;
	public static final int START_PREPARED_CONFERENCE_SERVICE = 6;
	public static final int DISCONNECT_CONF_PARTICIPANT_SERVICE = 12;
	public static final int JOIN_CONFERENCE_OPTIONAL_SERVICE = 22;
	public static final int CANCEL_JOIN_CONFERENCE_OPTIONAL_SERVICE = 23;
	public static final int APPROVE_JOIN_CONFERENCE_OPTIONAL_SERVICE = 24;
	public static final int GET_NONCE_SERVICE = 27;
	public static final int INVITE_CONFERENCE_SERVICE = 31;
	public static final int READ_RECORDED_NAME = 33;
	public static final int CLEAR_RECORDED_NAME = 34;
	public static final int CANCEL_DIALING_SERVICE = 29;
	public static final int STOP_CALL_SERVICE = 30;
	public static final int GET_GETWAYS = 42;
	public static final int GET_NONCE_BY_PIN_SERVICE = 43;

	// Schedule a conference service
	public static final int SCHEDULE_CONFERENCE_SERVICE = 7;
	// Remove a conference service
	public static final int REMOVE_SCHEDULED_CONFERENCE_SERVICE = 8;
	// Get scheduled conferences.
	public static final int GET_SCHEDULED_CONFERENCES = 16;
	/**
	 * These codes fill the gap between the scheduling codes 8 and 16 above: 9, 10 and then 11 on
	 * the next constant.
	 */
	public static final int READ_THE_ACTIVE_CONFERENCE = 9;
	public static final int GET_LATEST_CALL_FOR_ORIGINATOR = 10;

	public static final int TRANSFER_CALL_TO_CONF = 11;

	// OAuth authentication.
	public static final int START_OAUTH = 17;

	// Refresh Plaxo callback
	public static final int PLAXO_REFRESH_CONTACTS = 103;
	/**
	 * These Plaxo strings are values used as keys. They are separate from the int code 103 above,
	 * which shares the Plaxo prefix.
	 */
	public static final String PLAXO_USERNAME = "PlaxoUser";
	public static final String PLAXO_PASSWORD = "PlaxoPassword";
	public static final String PLAXO_OUTPUT_FILE = "PlaxoContacts";

	/**
	 * The Google calendar codes are 18, 19, 20 and 26, all in the same 1 to 43 service band.
	 */
	public static final int GET_GOOGLE_CALENDARS = 18;

	public static final int UNREGISTER_FROM_GOOGLE_CALENDAR = 19;

	public static final int REGISTER_GOOGLE_CALENDAR = 20;

	public static final int GET_REGISTERED_GOOGLE_CALENDAR = 26;

	// Plaxo callbacks.

	public static final int PLAXO_LOAD_STARTED = 100;
	/**
	 * The callback codes start at 100, above the highest service code, 43, so the two bands do not
	 * overlap.
	 */
	public static final int PLAXO_LOAD_FINISHED = 101;
	public static final int PLAXO_LOAD_ERROR = 102;

	// Refresh Salesforce callback
	public static final int CRM_REFRESH_ACCOUNT = 107;
	public static final int CRM_REFRESG_LEAD = 108;
	/**
	 * These SForce strings are the Salesforce counterparts of the Plaxo strings above. There are
	 * separate output names for contacts, leads and accounts.
	 */
	public static final String SFORCE_USERNAME = "SForceUsername";
	public static final String SFORCE_PASSWORD = "SForcePassword";

	public static final String SFORCE_TOKEN = "SForceToken";
	public static final String SFORCE_CONTACT_OUTPUT_FILE = "SForceContacts";
	public static final String SFORCE_LEAD_OUTPUT_FILE = "SForceLeads";
	public static final String SFORCE_ACCOUNT_OUTPUT_FILE = "SForceAccounts";
	public static final String SFORCE_SERVER_URL = "SForceServerUrl";
	public static final String SFORCE_USER_ID = "SForceUserId";
	public static final String SFORCE_SESSION = "SForceSession";

	// Salesforce callbacks.

	public static final int CRM_LOAD_STARTED = 104;
	/**
	 * The CRM load codes 104 to 106 sit between the Plaxo codes 100 to 103 and the Salesforce
	 * refresh code 107.
	 */
	public static final int CRM_LOAD_FINISHED = 105;
	public static final int CRM_LOAD_ERROR = 106;
	// Linkedin callbacks.

	public static final int LINKEDIN_LOAD_STARTED = 108;
	/**
	 * The LinkedIn load, refresh and deny codes run in order up to 113, the highest callback code
	 * defined here.
	 */
	public static final int LINKEDIN_FINISHED = 109;
	public static final int LINKEDIN_LOAD_ERROR = 110;

	// Refresh Linkedin callback
	public static final int LINKEDIN_REFRESH_CONTACTS = 111;
	// Denied access callbacks.
	public static final int LINKEDIN_DENY_SUCCESS = 112;
	public static final int LINKEDIN_DENY_ERROR = 113;
	/**
	 * This string matches the pattern of PLAXO_OUTPUT_FILE and the SForce output names: a plain
	 * name with no path or extension.
	 */
	public static final String LINKEDIN_OUTPUT_FILE = "LinkedinContacts";
}
