/*
 * Stand-in for android.net.sip.SipAudioCall and its Listener, which the Android classes
 * Robolectric runs (android-all 15) no longer hold. Only what sip.PanatonSip calls (startAudio,
 * setSpeakerMode, sendDtmf, isInCall, endCall) and the Listener callbacks it overrides.
 * No SIP stack and no audio: a call made through SipManager is established at once, the DTMF
 * digits it is sent are kept (getSentDtmf), and the Listener is told on the main thread.
 */
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

/**
 * An audio call over SIP.
 */
public class SipAudioCall {
	/** Characters of the DTMF codes 0..15. */
	private static final String DTMF_CHARS = "0123456789*#ABCD";
	/** The call SipManager made last, so that a run can read its digits. */
	private static SipAudioCall lastCall = null;

	private final Context context;
	private final Handler handler;
	private final Listener listener;
	private final StringBuilder sentDtmf = new StringBuilder();
	private boolean inCall = false;
	/** Ended before it was established. */
	private boolean cancelled = false;

	/**
	 * Told how a call goes; every callback does nothing unless overridden.
	 */
	public static class Listener {
		public void onCalling(SipAudioCall call) {
		}

		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}

		public void onCallBusy(SipAudioCall call) {
		}

		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}
	}

	SipAudioCall(Context context, Handler handler, Listener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		lastCall = this;
	}

	/**
	 * Dials: tells the listener the call is sent out, then that it is established.
	 */
	void makeCall() {
		handler.post(new Runnable() {
			public void run() {
				if (cancelled) {
					return;
				}
				if (listener != null) {
					listener.onCalling(SipAudioCall.this);
				}
				inCall = true;
				if (listener != null) {
					listener.onCallEstablished(SipAudioCall.this);
				}
			}
		});
	}

	/**
	 * Starts the audio of an established call (there is no audio stream here).
	 */
	public void startAudio() {
	}

	/**
	 * Turns the speakerphone on or off.
	 */
	public void setSpeakerMode(boolean speakerMode) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
	}

	/**
	 * Sends a DTMF tone: 0..9 are the digits, 10 is '*', 11 is '#', 12..15 are A..D.
	 */
	public void sendDtmf(int code) {
		if (inCall && code >= 0 && code < DTMF_CHARS.length()) {
			sentDtmf.append(DTMF_CHARS.charAt(code));
		}
	}

	public boolean isInCall() {
		return inCall;
	}

	/**
	 * Hangs up; the listener is told onCallEnded. A call not yet established is cancelled.
	 */
	public void endCall() throws SipException {
		if (!inCall) {
			cancelled = true;
			return;
		}
		inCall = false;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCallEnded(SipAudioCall.this);
				}
			}
		});
	}

	/**
	 * @return the DTMF tones this call was sent, in order (stand-in only).
	 */
	public String getSentDtmf() {
		return sentDtmf.toString();
	}

	/**
	 * @return the call made last through SipManager, or null (stand-in only).
	 */
	public static SipAudioCall getLastCall() {
		return lastCall;
	}
}
