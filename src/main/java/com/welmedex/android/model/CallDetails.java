package com.welmedex.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * Containing the call details. Room id, participants etc.
 */
public class CallDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String roomID;

	@Getter
	@Setter
	private String channelID;

	@Getter
	@Setter
	private String name;

	@Getter
	@Setter
	private String sourcePhone;

	@Getter
	@Setter
	private String nonce;

	/**
	 * Boolean wrapper, so it may be null; unboxing a null here throws NullPointerException.
	 */
	@Getter
	@Setter
	private Boolean isRecordind;

	@Getter
	@Setter
	private ArrayList<ConferenceParticipant> participants;
	/**
	 * isHost and action are not constructor arguments; they start as true and NONE and change only
	 * through their setters.
	 */
	@Getter
	@Setter
	private Boolean isHost = true;
	@Getter
	@Setter
	private Action action = Action.NONE;

	/**
	 * Action to be taken for the call.
	 */
	public static enum Action {
		NONE, // no action
		START_CALLBACK, // start a call back
		SHOW_AUDIO_OPTIONS // show audio options
	}

	/**
	 * 
	 * Instantiates a new call details.
	 * 
	 * @param roomID
	 *            the room id
	 * @param channelID
	 *            the channel id
	 * @param name
	 *            the name
	 * @param sourcePhone
	 *            the source phone
	 * @param nonce
	 *            the nonce
	 * @param isRecordind
	 *            the is recordind
	 * @param participants
	 *            the participants
	 */
	public CallDetails(final String roomID, final String channelID,
			final String name, final String sourcePhone, final String nonce,
			final Boolean isRecordind,
			final ArrayList<ConferenceParticipant> participants) {
		this.roomID = roomID;
		this.channelID = channelID;
		this.name = name;
		this.sourcePhone = sourcePhone;
		this.nonce = nonce;
		this.isRecordind = isRecordind;
		// The list is stored by reference, so later changes made through the caller's list show
		// through getParticipants().
		this.participants = participants;
	}
}
