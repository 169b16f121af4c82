/*
 * Stands in for the ksoap2 library (org.ksoap2.transport.ServiceConnection), which no registry
 * reached here serves.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The HTTP connection HttpTransportSE posts a request through.
 */
public interface ServiceConnection {

	public void connect() throws IOException;

	public void disconnect();

	public void setRequestProperty(String name, String value) throws IOException;

	public void setRequestMethod(String requestMethod) throws IOException;

	public OutputStream openOutputStream() throws IOException;

	/**
	 * @throws IOException also when the server answered with an error status
	 */
	public InputStream openInputStream() throws IOException;

	/**
	 * @return the body of an error answer, or null
	 */
	public InputStream getErrorStream();
}
