/*
 * Stands in for the ksoap2 library (org.ksoap2.transport.ServiceConnectionSE), which no registry
 * reached here serves.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A ServiceConnection over HttpURLConnection, uncached, with request body and answer.
 */
public class ServiceConnectionSE implements ServiceConnection {

	private HttpURLConnection connection;

	public ServiceConnectionSE(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
	}

	@Override
	public void connect() throws IOException {
		connection.connect();
	}

	@Override
	public void disconnect() {
		connection.disconnect();
	}

	@Override
	public void setRequestProperty(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	@Override
	public void setRequestMethod(String requestMethod) throws IOException {
		connection.setRequestMethod(requestMethod);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}
}
