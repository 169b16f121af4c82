/*
 * A ksoap2 HTTP transport that parses replies with StoppableXmlParser, so a read can be aborted,
 * and disconnects a call's connection once the call returns. Connections are kept in a table keyed
 * by the calling thread. getServiceConnection records the connection, and call looks it up after
 * super.call finishes.
 */
package com.welmedex.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpStoppableTransport extends HttpTransportSE {

	/**
	 * Hashtable is synchronized, so threads sharing one transport each record their own
	 * connection; entries are replaced per thread, never removed.
	 */
	private Hashtable<Thread, ServiceConnection> connections = new Hashtable<Thread, ServiceConnection>();

	public HttpStoppableTransport(String url) {
		super(url);
	}

	@Override
	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException,
			IOException {
		StoppableXmlParser xp = new StoppableXmlParser();
		xp.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser detect the encoding from the stream.
		xp.setInput(is, null);
		envelope.parse(xp);
	}

	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		super.call(soapAction, envelope);
		// If super.call throws, this lookup and disconnect are skipped.
		ServiceConnection conn = connections.get(Thread.currentThread());
		if (conn != null) {
			conn.disconnect();
		}
	}

	@Override
	protected ServiceConnection getServiceConnection() throws IOException {
		ServiceConnection conn = new ServiceConnectionSE(url);
		connections.put(Thread.currentThread(), conn);
		return conn;
	}
}
