/*
 * Sends a ksoap2 request to the Salesforce partner SOAP endpoint and returns the response body.
 * Each call wraps the request in a SOAP 1.1 envelope and adds a SessionHeader carrying the session
 * id when one is given. It then posts to the login URL or the session's server URL, always
 * disconnects, and turns a fault body into a thrown SoapFault. The four-argument overload can also
 * send one extra header element, such as the QueryOptions header built by Query.
 */
package com.welmedex.sforce;

import com.welmedex.android.utils.AndroidHttpTransport;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class SoapCall {

	public static final String SFORCE_LOGIN_URL = "https://www.salesforce.com/services/Soap/u/9.0";
	
    /**
     * Returns def both when the property value is null and when the lookup throws a
     * RuntimeException, so callers never handle a missing field themselves.
     */
    public static Object getProperty(SoapObject so, String name, Object def) {
        try {
            Object objres = so.getProperty(name);
            if (objres != null) {
                return objres;
            }
        } catch (RuntimeException ignored) {

        }

        return def;
    }

    public static SoapObject call(SoapObject req, Session sess, String session) throws IOException, XmlPullParserException {

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = req;
        if (session != null) {
            Element h = new Element();
            h.setName("SessionHeader");
            h.setNamespace("urn:sobject.partner.soap.sforce.com");
            Element e = h.createElement("urn:sobject.partner.soap.sforce.com", "sessionId");
            h.addChild(Element.ELEMENT, e);
            e.addChild(Element.TEXT, session);
            envelope.headerOut = new Element[]{h};
        }
        // Without a Session the login URL is used, and the sforce.login.url system property can
        // override it; otherwise the URL the session holds is used.
        AndroidHttpTransport transport = new AndroidHttpTransport(sess == null ? System.getProperty("sforce.login.url", SFORCE_LOGIN_URL) : sess.getServerUrl());
        try {
            transport.call(null, envelope);
        } finally {
            try {
                transport.disconnect();
            } catch (Throwable ignored) {
                // errors while disconnecting are ignored
            }
        }
        // Server errors come back as a SoapFault body; rethrowing it is what lets Query's
        // availability checks catch SoapFault and return false.
        if (envelope.bodyIn instanceof SoapFault) {
            throw (SoapFault) envelope.bodyIn;
        }
        return (SoapObject) envelope.bodyIn;
    }

    public static SoapObject call(SoapObject req, Session sess, String session, Element queryHeader) throws IOException, XmlPullParserException {

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = req;
        if (session != null) {
            Element h = new Element();
            h.setName("SessionHeader");
            h.setNamespace("urn:sobject.partner.soap.sforce.com");
            Element e = h.createElement("urn:sobject.partner.soap.sforce.com", "sessionId");
            h.addChild(Element.ELEMENT, e);
            e.addChild(Element.TEXT, session);
            // The extra header is sent only alongside a session header; with a null session no
            // headers at all are attached.
            if (queryHeader == null) {
                envelope.headerOut = new Element[]{h};
            } else {
                envelope.headerOut = new Element[]{h, queryHeader};
            }
        }
        AndroidHttpTransport transport = new AndroidHttpTransport(sess == null ? System.getProperty("sforce.login.url", SFORCE_LOGIN_URL) : sess.getServerUrl());
        try {
            transport.call(null, envelope);
        } finally {
            try {
                transport.disconnect();
            } catch (Throwable ignored) {
                // errors while disconnecting are ignored
            }
        }
        if (envelope.bodyIn instanceof SoapFault) {
            throw (SoapFault) envelope.bodyIn;
        }
        return (SoapObject) envelope.bodyIn;
    }
}
