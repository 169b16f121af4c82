/*
 * Stand-in for android.net.sip.SipException, which the Android classes Robolectric runs
 * (android-all 15) no longer hold. Only what sip.PanatonSip uses: the checked exception type.
 */
package android.net.sip;

/**
 * Thrown when a SIP operation fails.
 */
public class SipException extends Exception {
}
