/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapObject), which no registry
 * reached here serves.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element with named properties, in order: a request to send, or an element of an answer
 * that has child elements. A property's value is a SoapObject, a SoapPrimitive, null (an
 * xsi:nil element) or, in a request, any object sent as its toString().
 */
public class SoapObject {

	protected String namespace;

	protected String name;

	private final Vector<PropertyInfo> info = new Vector<PropertyInfo>();

	private final Vector<Object> values = new Vector<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a property written in this object's namespace.
	 */
	public SoapObject addProperty(String name, Object value) {
		return addProperty(null, name, value);
	}

	SoapObject addProperty(String namespace, String name, Object value) {
		PropertyInfo p = new PropertyInfo();
		p.namespace = namespace;
		p.name = name;
		p.type = value == null ? Object.class : value.getClass();
		info.addElement(p);
		values.addElement(value);
		return this;
	}

	/**
	 * @return the value of the first property with this name
	 * @throws RuntimeException when there is no such property
	 */
	public Object getProperty(String name) {
		for (int i = 0; i < info.size(); i++) {
			if (name.equals(info.elementAt(i).name))
				return values.elementAt(i);
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public Object getProperty(int index) {
		return values.elementAt(index);
	}

	public int getPropertyCount() {
		return info.size();
	}

	/**
	 * Copies name, namespace and type of the property at index into info; properties is not used.
	 */
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		PropertyInfo p = this.info.elementAt(index);
		info.name = p.name;
		info.namespace = p.namespace;
		info.type = p.type;
	}

	/**
	 * @return name{property=value; ...}
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(String.valueOf(name)).append('{');
		for (int i = 0; i < info.size(); i++)
			buf.append(info.elementAt(i).name).append('=').append(values.elementAt(i)).append("; ");
		return buf.append('}').toString();
	}
}
