/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.PropertyInfo), which no registry
 * reached here serves.
 */
package org.ksoap2.serialization;

/**
 * Describes one property of a SoapObject (SoapObject.getPropertyInfo fills it), or one type
 * mapping handed to SoapSerializationEnvelope.addMapping.
 */
public class PropertyInfo {

	/** The property's element name. */
	public String name;

	/** The property's element namespace; null for a property added by name only. */
	public String namespace;

	/** The class of the property's value (Object.class for null), or the mapped class. */
	public Object type = Object.class;
}
