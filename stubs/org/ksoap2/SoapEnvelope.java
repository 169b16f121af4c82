/*
 * Stands in for the ksoap2 library (org.ksoap2.SoapEnvelope), which no registry reached here
 * serves: the frame of a SOAP 1.1 message, written and read with kxml2.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: the header elements and body going out, the body coming back.
 */
public abstract class SoapEnvelope {

	/** SOAP 1.1, the only version spoken here. */
	public static final int VER11 = 110;

	/** Namespace of the SOAP 1.1 envelope. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Namespace of the XML Schema instance attributes (xsi:nil, xsi:type). */
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The body read from the answer: a SoapObject, a SoapPrimitive, null or a SoapFault. */
	public Object bodyIn;

	/** The body to send. */
	public Object bodyOut;

	/** Elements sent in the Header; no Header is sent when null. */
	public Element[] headerOut;

	/**
	 * @param version SOAP version; only VER11 is written and read
	 */
	public SoapEnvelope(int version) {
	}

	/**
	 * Reads an envelope from a namespace-aware parser; the answer's Header is skipped.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parseBody(parser);
		parser.require(XmlPullParser.END_TAG, ENV, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ENV, "Envelope");
	}

	/**
	 * Writes the envelope: the Header with headerOut's elements when given, then the Body.
	 */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		if (headerOut != null) {
			writer.startTag(ENV, "Header");
			for (int i = 0; i < headerOut.length; i++)
				headerOut[i].write(writer);
			writer.endTag(ENV, "Header");
		}
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/**
	 * Reads the content of Body; starts on its start tag and ends on its end tag.
	 */
	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	/**
	 * Skips the element whose start tag the parser is on, ending on its end tag.
	 */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG)
				depth++;
			else if (type == XmlPullParser.END_TAG)
				depth--;
		}
	}
}
