package com.welmedex.android.utils.udp;

import com.welmedex.android.model.ParamConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class KeepDataConnectionService extends Thread 
{
	// The open data connection duration: 2 hours
	private static long KEEP_OPEN_DURATION = 2 * 60 * 60 * 1000;

	// Keep alive duration of five seconds
	private static long KEEP_ALIVE_DURATION = 1000 * 5;

	// UDP Connection port
	private static int DATAGRAM_PORT = 9000;

	// Field that holds the socket connection to UDP host
	private DatagramSocket dc = null;

	// Field that holds the service
	private static KeepDataConnectionService keepConnection = null;
	
	// Opens the datagram socket and starts the thread
	private KeepDataConnectionService() 
	{

		try 
		{
			// If this fails, dc stays null, so the thread still starts but run exits at once
			// without sending anything.
			dc = new DatagramSocket();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		start();

	}

	public void run() 
	{

		// The time the service was invoked
		final long start = System.currentTimeMillis();

		// Wait and send a keep-alive packet until the duration is passed
		// or the socket is closed
		while (dc != null
				&& System.currentTimeMillis() - start < KEEP_OPEN_DURATION) 
		{

			// Lock on the synch object located in the service
			synchronized (this) 
			{
				try 
				{
					// The timed wait sets the five second packet interval; close() notifies to end
					// it early.
					this.wait(KEEP_ALIVE_DURATION);
				} catch (InterruptedException e) 
				{

				}
			}

			final byte[] buf = new byte[1];
			try 
			{
				// The host is resolved again for every packet; lookup or send failures are dropped
				// and retried on the next pass.
				DatagramPacket dg = new DatagramPacket(buf, buf.length,
						InetAddress
								.getByName(ParamConstants.getConfDatagramHost()),
						DATAGRAM_PORT);
				dc.send(dg);
			} catch (Exception e) 
			{

			}

		} // End while
		
		// When loop is finished try to close the connection
		if (dc != null) 
		{
			try 
			{
				dc.close();
			} catch (Exception f) 
			{
				// TODO log error
				System.out.println("Failed to close Connector: " + f);
			}
		}

	}
	
	// Static method that used to start the thread if it is not running
	public static void  startKeepDataConnection()
	{
		// If keep connection is null or is not alive, try opening one
		if (keepConnection == null || !keepConnection.isAlive())
		{
			// A finished thread cannot be restarted, so a new instance with a fresh socket
			// replaces it.
			keepConnection = new KeepDataConnectionService();
		}
	}
	
	/**
	 * Method that is used to close the keep data connection service.
	 */
	public static void closeKeepDataConnection()
	{
		if (keepConnection != null)
		{
			if (keepConnection.isAlive())
			{
				keepConnection.close();
			}
		}
	}
	
	/**
	 * Tries to close and invalidate the used socket connection.
	 */
	private void close()
	{
		if (dc != null)
		{
			dc.close();
			// Clearing dc ends the loop, and run then skips its own close.
			dc = null;
			synchronized (this) 
			{
				this.notify();
			}
		}
	}
	
}
