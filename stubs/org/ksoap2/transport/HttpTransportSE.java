/*
 * Stands in for the ksoap2 library (org.ksoap2.transport.HttpTransportSE), which no registry
 * reached here serves.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Calls a SOAP 1.1 service over HTTP.
 */
public class HttpTransportSE {

	/** The service's address. */
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * POSTs the envelope (text/xml, UTF-8) to url through getServiceConnection() and parses the
	 * answer into envelope.bodyIn. The answer to an error status (a Fault comes with 500) is read
	 * from the error stream.
	 *
	 * @param soapAction the SOAPAction header; null sends ""
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, "UTF-8");
		envelope.write(xw);
		xw.flush();

		ServiceConnection connection = getServiceConnection();
		connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestMethod("POST");
		connection.connect();
		OutputStream os = connection.openOutputStream();
		bos.writeTo(os);
		os.close();

		InputStream is;
		try {
			is = connection.openInputStream();
		} catch (IOException e) {
			is = connection.getErrorStream();
			if (is == null) {
				connection.disconnect();
				throw e;
			}
		}
		try {
			parseResponse(envelope, is);
		} finally {
			is.close();
		}
	}

	protected ServiceConnection getServiceConnection() throws IOException {
		return new ServiceConnectionSE(url);
	}

	/**
	 * Reads the answer with a namespace-aware kxml2 parser into the envelope.
	 */
	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser xp = new KXmlParser();
		xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xp.setInput(is, null);
		envelope.parse(xp);
	}
}
