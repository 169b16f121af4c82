package com.welmedex.sforce;

/**
 * The Salesforce login state: the session id and server URL the login call answered with, and
 * the user's id. Query sends its calls to the server URL with the session id in their
 * SessionHeader.
 */
public class Session {

	private String session = null;

	private String serverUrl = null;

	private String userId = null;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
