package com.welmedex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a conference: a contact from the phone book or an add-on, with the phone
 * chosen for the call and its state in a running call.
 */
public class ConferenceParticipant implements Serializable,
		Comparable<ConferenceParticipant> {

	private static final long serialVersionUID = 1L;

	/**
	 * State of the participant's leg in a call. A new participant is INIT.
	 */
	public static enum CallStatus {
		INIT, CONNECTING, CONNECTED, CONNECTED_OPTIONAL, DISCONNECTED
	}

	/**
	 * The add-on a contact was imported from.
	 */
	public static enum Addon {
		Plaxo, SForceContact, SForceLead, Linkedin
	}

	@Getter
	@Setter
	private String id;

	@Getter
	@Setter
	private String name;

	@Getter
	@Setter
	private String email;

	@Getter
	@Setter
	private Phone phone;

	@Getter
	private final List<Phone> phones = new ArrayList<Phone>();

	@Getter
	private final List<String> organizations = new ArrayList<String>();

	@Getter
	@Setter
	private String pin;

	@Getter
	@Setter
	private String uuid;

	@Getter
	@Setter
	private byte[] photo;

	/**
	 * The add-on account the contact belongs to; empty when none.
	 */
	@Getter
	@Setter
	private String account = "";

	@Getter
	@Setter
	private Addon addon;

	@Getter
	@Setter
	private CallStatus status = CallStatus.INIT;

	@Getter
	@Setter
	private Boolean isMonitoring = false;

	@Getter
	@Setter
	private Boolean isHostCallback = false;

	private boolean sendEmail;

	private boolean sendSMS;

	public boolean shouldSendEmail() {
		return sendEmail;
	}

	public void setShouldSendEmail(final boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public boolean shouldSendSMS() {
		return sendSMS;
	}

	public void setShouldSendSMS(final boolean sendSMS) {
		this.sendSMS = sendSMS;
	}

	/**
	 * Orders by account, then by name, so contacts of one account stand together.
	 */
	public int compareTo(final ConferenceParticipant another) {
		int byAccount = text(account).compareToIgnoreCase(text(another.account));
		return byAccount != 0 ? byAccount
				: text(name).compareToIgnoreCase(text(another.name));
	}

	private static String text(final String value) {
		return value == null ? "" : value;
	}
}
