/*
 * Stand-in for android.net.sip.SipRegistrationListener, which the Android classes Robolectric
 * runs (android-all 15) no longer hold. The three callbacks sip.PanatonSip implements.
 */
package android.net.sip;

/**
 * Told how the registration of a local profile goes.
 */
public interface SipRegistrationListener {
	/**
	 * The registration request is sent out.
	 * 
	 * @param localProfileUri URI of the profile being registered.
	 */
	void onRegistering(String localProfileUri);

	/**
	 * The profile is registered.
	 * 
	 * @param localProfileUri URI of the registered profile.
	 * @param expiryTime when the registration expires, in ms since the epoch.
	 */
	void onRegistrationDone(String localProfileUri, long expiryTime);

	/**
	 * The registration failed.
	 * 
	 * @param localProfileUri URI of the profile.
	 * @param errorCode error code.
	 * @param errorMessage error message.
	 */
	void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
