/*
 * Stand-in for android.net.sip.SipProfile and its Builder, which the Android classes Robolectric
 * runs (android-all 15) no longer hold. Only what sip.PanatonSip calls: the Builder with
 * setPassword, setDisplayName and build, and getUriString.
 */
package android.net.sip;

import java.text.ParseException;

/**
 * A SIP account: user name and server domain (with password and display name).
 */
public class SipProfile {
	private final String userName;
	private final String domain;
	private final String password;
	private final String displayName;

	private SipProfile(Builder builder) {
		userName = builder.userName;
		domain = builder.domain;
		password = builder.password;
		displayName = builder.displayName;
	}

	/**
	 * @return the profile's address, "sip:user@domain".
	 */
	public String getUriString() {
		return "sip:" + userName + "@" + domain;
	}

	/**
	 * Builds a profile.
	 */
	public static class Builder {
		private final String userName;
		private final String domain;
		private String password;
		private String displayName;

		/**
		 * @param username user name of the account.
		 * @param serverDomain SIP server domain.
		 * @throws ParseException when the two do not make a SIP address.
		 */
		public Builder(String username, String serverDomain) throws ParseException {
			if (username == null || serverDomain == null || !("sip:" + username + "@" + serverDomain)
					.matches("sip:[^@\\s:]+@[^@\\s:]+(:\\d+)?")) {
				throw new ParseException("not a SIP address: " + username + "@" + serverDomain, 0);
			}
			this.userName = username;
			this.domain = serverDomain;
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		public Builder setDisplayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public SipProfile build() {
			return new SipProfile(this);
		}
	}
}
