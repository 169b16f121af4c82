/*
 * Stands in for the ksoap2 library (org.ksoap2.SoapFault), which no registry reached here
 * serves: a SOAP 1.1 Fault read from an answer.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Fault the server answered with; the envelope sets it as bodyIn. Its message is the
 * faultstring.
 */
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	/** The Fault's human-readable explanation. */
	public String faultstring;

	/**
	 * Reads a Fault element, starting on its start tag and ending on its end tag.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Fault");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("faultstring".equals(parser.getName()))
				faultstring = parser.nextText();
			else
				SoapEnvelope.skip(parser);
		}
		parser.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Fault");
	}

	@Override
	public String getMessage() {
		return faultstring;
	}
}
