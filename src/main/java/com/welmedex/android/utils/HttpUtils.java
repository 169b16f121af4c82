package com.welmedex.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

public class HttpUtils 
{	
	/**
	 * Reads 4096-byte chunks until read returns -1 or 0, and decodes the bytes once at the end, so
	 * a character split between two reads stays whole.
	 */
	public static String process(InputStream is) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int len = 4096;
		int actual = 0;
		int chunkNo = 1;
		do {
			byte[] tmp = new byte[len];
			actual = is.read(tmp);
			if(actual > 0)
				if (actual == len)
					data.write(tmp);
				else
					data.write(tmp, 0, actual);
			chunkNo++;
		} while (actual > 0);

		return data.toString();
	}
	
	
	/**
	 * Uses DeviceInfo.getUserAgent() to initialize the User-Agent header
	 * @param url URL, the url we would like to establish HTTP(S) connection to
	 * @return populated HTTP(S)URLConnection
	 * @throws IOException if unable to open the connection
	 */
	public static HttpURLConnection openConnection(URL url) throws IOException {
    	
    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
    	return conn;
    }
	
	/**
	 * A null header, non-numeric or zero length, or a read returning -1 all fall through to
	 * process(is).
	 */
	public static String process(Header contentLengthHeader, InputStream is)  throws IOException
	{
		int contentLength = 0;
		try
		{
			contentLength = Integer.parseInt(contentLengthHeader.getValue());
			if (contentLength > 0)
			{
				byte[] buf = new byte[contentLength];
				int actual = is.read(buf);
				// the body may arrive in several reads
				for (int more; actual > 0 && actual < contentLength
						&& (more = is.read(buf, actual, contentLength - actual)) > 0; actual += more);
				return new String(buf, 0, actual);
			}
		}
		catch (Exception e)
		{
			// fall back to chunked reading
		}
		
		return process(is);
	}
}
