/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapSerializationEnvelope), which no
 * registry reached here serves.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject as the body and reads the answer's body into SoapObject/SoapPrimitive
 * trees: an element with child elements becomes a SoapObject, one with text a SoapPrimitive, an
 * empty one an empty SoapObject and one with xsi:nil="true" null. A Fault becomes a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Mapped classes by "typeNamespace:typeName". */
	private final Hashtable<String, Class> classMap = new Hashtable<String, Class>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * An answer's element whose xsi:type is namespace:name is read into a new instance (made with
	 * its no-argument constructor) of clazz, a SoapObject subclass.
	 */
	public void addMapping(String namespace, String name, Class clazz) {
		classMap.put(namespace + ":" + name, clazz);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.nextTag() != XmlPullParser.START_TAG)
			return;
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			SoapFault fault = new SoapFault();
			fault.parse(parser);
			bodyIn = fault;
		} else {
			bodyIn = read(parser);
		}
		// Further body elements are not used.
		while (parser.nextTag() == XmlPullParser.START_TAG)
			skip(parser);
	}

	/**
	 * Reads the element whose start tag the parser is on, ending on its end tag.
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String nil = parser.getAttributeValue(XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil)) {
			skip(parser);
			return null;
		}
		SoapObject obj = newObject(parser);
		StringBuffer text = null;
		boolean children = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				children = true;
				obj.addProperty(parser.getNamespace(), parser.getName(), read(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text = (text == null ? new StringBuffer() : text).append(parser.getText());
			}
		}
		if (!children && text != null)
			return new SoapPrimitive(parser.getNamespace(), parser.getName(), text.toString());
		return obj;
	}

	private SoapObject newObject(XmlPullParser parser) throws XmlPullParserException {
		String type = parser.getAttributeValue(XSI, "type");
		Class clazz = null;
		if (type != null) {
			int colon = type.indexOf(':');
			String prefix = colon < 0 ? null : type.substring(0, colon);
			clazz = classMap.get(parser.getNamespace(prefix) + ":" + type.substring(colon + 1));
		}
		if (clazz == null)
			return new SoapObject(parser.getNamespace(), parser.getName());
		try {
			return (SoapObject) clazz.newInstance();
		} catch (Exception e) {
			throw new XmlPullParserException("Cannot read " + type + " into " + clazz.getName() + ": " + e);
		}
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject obj = (SoapObject) bodyOut;
		writer.startTag(obj.namespace, obj.name);
		writeProperties(writer, obj);
		writer.endTag(obj.namespace, obj.name);
	}

	/**
	 * Writes each property as an element in its own namespace, or else in obj's.
	 */
	private void writeProperties(XmlSerializer writer, SoapObject obj) throws IOException {
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			obj.getPropertyInfo(i, null, info);
			String namespace = info.namespace != null ? info.namespace : obj.namespace;
			Object value = obj.getProperty(i);
			writer.startTag(namespace, info.name);
			if (value == null)
				writer.attribute(XSI, "nil", "true");
			else if (value instanceof SoapObject)
				writeProperties(writer, (SoapObject) value);
			else
				writer.text(value.toString());
			writer.endTag(namespace, info.name);
		}
	}
}
