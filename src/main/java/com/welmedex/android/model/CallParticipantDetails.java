package com.welmedex.android.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class CallParticipantDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String roomID;

	@Getter
	@Setter
	private Boolean isAttending;

	@Getter
	@Setter
	private ConferenceParticipant participant;

	@Getter
	@Setter
	private Boolean isAttendingCancel;

	/**
	 * Instantiates new call participant details.
	 * 
	 * @param roomID
	 *            the room id
	 * @param isAttending
	 *            the is attending
	 * @param isAttendingCancel
	 *            the is attending cancel
	 * @param participant
	 *            the participant
	 */
	public CallParticipantDetails(final String roomID,
			final Boolean isAttending, final Boolean isAttendingCancel,
			final ConferenceParticipant participant) {
		// Note the argument order: isAttendingCancel comes before participant in the constructor,
		// unlike the field declarations. Both Boolean values may be null.
		this.roomID = roomID;
		this.isAttending = isAttending;
		this.participant = participant;
		this.isAttendingCancel = isAttendingCancel;
	}
}
