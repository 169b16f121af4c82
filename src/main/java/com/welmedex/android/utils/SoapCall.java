/*
 * Sends one SOAP 1.1 request per call to a fixed URL and returns the response body. _call builds
 * the envelope with any type mappings and sends it through a new HttpStoppableTransport. call and
 * callStringRes then shape that result.
 */
package com.welmedex.android.utils;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class SoapCall{

	private String url = null;
	
	public SoapCall(String url){
		this.url = url;
	}
	
	/**
	 * A reply body that is not a SoapObject, such as a primitive, is rejected with an
	 * XmlPullParserException that names the request.
	 */
	public SoapObject call(SoapObject param, Vector mappings) throws IOException, XmlPullParserException{
		Object res = _call(param, mappings);
		if(res instanceof SoapObject){
			return (SoapObject)res;
		}else{
			throw new XmlPullParserException("The result of the call to "+param.getName()+" is not SoapObject !!!");
		}
	}
	
	public Object _call(SoapObject param, Vector mappings) throws IOException, XmlPullParserException{
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = param;
		// A null mappings vector adds no mappings; each element must be a PropertyInfo whose type
		// is a Class, or the casts throw ClassCastException.
		for (int i = 0; mappings != null && i < mappings.size(); i++){
			PropertyInfo info = (PropertyInfo)mappings.elementAt(i);
			envelope.addMapping(info.namespace, info.name, (Class)info.type);
		}
		// A fresh transport per request means each call gets its own connection entry.
		new HttpStoppableTransport(url).call(null, envelope);
		return envelope.bodyIn;
	}
	
	public String callStringRes(SoapObject param, Vector mappings) throws IOException, XmlPullParserException{
		Object res = _call(param, mappings);
		// Any body type is accepted here and turned into text with toString.
		return res.toString();
	}

}
