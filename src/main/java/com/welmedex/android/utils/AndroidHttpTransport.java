package com.welmedex.android.utils;

import java.io.IOException;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

/**
 * A ksoap2 transport over AndroidServiceConnection that keeps its last connection, so the caller
 * can close it with disconnect() once the call is done.
 */
public class AndroidHttpTransport extends HttpTransportSE {

	private AndroidServiceConnection connection = null;

	public AndroidHttpTransport(String url) {
		super(url);
	}

	@Override
	protected ServiceConnection getServiceConnection() throws IOException {
		connection = new AndroidServiceConnection(url);
		return connection;
	}

	/**
	 * Closes the connection of the last call; does nothing before a call.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
