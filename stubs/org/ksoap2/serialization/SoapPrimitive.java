/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapPrimitive), which no registry
 * reached here serves.
 */
package org.ksoap2.serialization;

/**
 * An element of an answer that holds text only.
 */
public class SoapPrimitive {

	protected String namespace;

	protected String name;

	protected String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the element's text
	 */
	@Override
	public String toString() {
		return value;
	}
}
