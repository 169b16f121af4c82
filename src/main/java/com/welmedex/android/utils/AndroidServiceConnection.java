/*
 * Adapts HttpURLConnection to the ksoap2 ServiceConnection interface, so a SOAP transport can
 * write a request body and read the reply over HTTP or HTTPS. Each instance wraps one connection
 * opened in its constructor. Every interface method forwards to that connection.
 */
package com.welmedex.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.transport.ServiceConnection;

public class AndroidServiceConnection implements ServiceConnection 
{
	private HttpURLConnection connection;
	
	public AndroidServiceConnection(String url, boolean allowAllHosts) throws IOException
	{
		connection = (HttpURLConnection)new URL(url).openConnection();
		// For an HTTPS connection with allowAllHosts, the hostname verifier is set to the default
		// one; for plain HTTP the flag has no effect.
		if (allowAllHosts)
		{
			if (connection instanceof HttpsURLConnection)
			{
				HttpsURLConnection secConn = (HttpsURLConnection)connection;
				secConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			}
		}
		// Caching is off and both directions are on, because a SOAP call writes its envelope and
		// then reads the response.
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
	}
	
	/**
	 * Same setup as the other constructor, but the hostname verifier is left untouched.
	 */
	public AndroidServiceConnection(String url) throws IOException
	{
		connection = (HttpURLConnection)new URL(url).openConnection();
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
	public void setRequestProperty(String string, String soapAction) {
		connection.setRequestProperty(string, soapAction);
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
		// getResponseCode sends the request if it has not been sent yet, and returns -1 when the
		// reply is not valid HTTP; that case becomes an IOException before any stream is opened.
		int respCode = connection.getResponseCode();
		if (respCode == -1)
			throw new IOException("Not connected, code is: " + respCode);
		return connection.getInputStream();
	}
	
	@Override
	public InputStream 	getErrorStream() {
		return connection.getErrorStream();
	}
}
