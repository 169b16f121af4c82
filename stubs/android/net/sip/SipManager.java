/*
 * Stand-in for android.net.sip.SipManager, which the Android classes Robolectric runs
 * (android-all 15) no longer hold. Only what sip.PanatonSip calls (newInstance, isApiSupported,
 * isVoipSupported, open, setRegistrationListener, makeAudioCall, close).
 * A device's SIP stack is not rebuilt: the API and VoIP are supported, open() registers the
 * profile at once and makeAudioCall() establishes the call at once; listeners are told on the
 * main thread.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Opens local SIP profiles and makes audio calls from them.
 */
public class SipManager {
	/** How long a registration lasts, in ms. */
	private static final long REGISTRATION_MS = 3600 * 1000L;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Opened profiles (by URI) and their registration listeners. */
	private final HashMap<String, SipRegistrationListener> opened = new HashMap<String, SipRegistrationListener>();
	/** URIs of the registered profiles. */
	private final HashSet<String> registered = new HashSet<String>();

	private SipManager(Context context) {
		this.context = context;
	}

	/**
	 * @return a manager, or null where the SIP API is not supported.
	 */
	public static SipManager newInstance(Context context) {
		return isApiSupported(context) ? new SipManager(context) : null;
	}

	public static boolean isApiSupported(Context context) {
		return true;
	}

	public static boolean isVoipSupported(Context context) {
		return isApiSupported(context);
	}

	/**
	 * Opens the profile for calls and registers it; the registration listener set by then is told
	 * onRegistering and onRegistrationDone.
	 */
	public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
			SipRegistrationListener listener) throws SipException {
		final String uri = localProfile.getUriString();
		opened.put(uri, listener);
		handler.post(new Runnable() {
			public void run() {
				if (!opened.containsKey(uri)) {
					return;
				}
				SipRegistrationListener l = opened.get(uri);
				if (l != null) {
					l.onRegistering(uri);
				}
				registered.add(uri);
				l = opened.get(uri);
				if (l != null) {
					l.onRegistrationDone(uri, System.currentTimeMillis() + REGISTRATION_MS);
				}
			}
		});
	}

	/**
	 * Sets the registration listener of an opened profile; if it is registered already, the
	 * listener is told so.
	 */
	public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
			throws SipException {
		if (!opened.containsKey(localProfileUri)) {
			return;
		}
		opened.put(localProfileUri, listener);
		if (listener != null && registered.contains(localProfileUri)) {
			listener.onRegistrationDone(localProfileUri, System.currentTimeMillis() + REGISTRATION_MS);
		}
	}

	/**
	 * Calls peerProfileUri from localProfileUri; the listener is told as the call goes.
	 */
	public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
			SipAudioCall.Listener listener, int timeout) throws SipException {
		SipAudioCall call = new SipAudioCall(context, handler, listener);
		call.makeCall();
		return call;
	}

	/**
	 * Closes the profile: it is unregistered and no longer told anything.
	 */
	public void close(String localProfileUri) throws SipException {
		opened.remove(localProfileUri);
		registered.remove(localProfileUri);
	}
}
