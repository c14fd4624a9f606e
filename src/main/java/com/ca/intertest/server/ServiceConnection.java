package com.ca.intertest.server;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.HexUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * This class provides the status of the 'connection' to a remote service.
 * 
 * 
 */
public class ServiceConnection extends Connection
{
	static final String cacopyright = "Copyright © 2017 Example Corp";
	private boolean active = false;
	private String statusText = Messages.ServiceConnection_1;

	public ServiceConnection(ServerElement server)
	{
		super(server);
		try
		{
			// Only the connect step decides whether the service is marked active; validateUrl may
			// then set it back to inactive with a protocol-specific message.
			this.connect(false);
			this.active = true;
			this.statusText = Messages.ServiceConnection_2;
			
			// Now check the hostname, port and protocol are ok...
			validateUrl(server);
		}
		catch (Exception e)
		{
			this.active = false;
			Logger.loggit(4,this.getErrorMessage(),e);
			this.statusText = Messages.ServiceConnection_3 + HexUtil.getErrorText(e);
		}
	}

	// Works out if the hostname, port and protocol seem to be ok, by
	// connecting to the URL.

	private void validateUrl(ServerElement server) throws IOException
	{
		try
		{
			URL myURL = new URL(server.getProtocol() + "://" + server.getHostname() + ":" + server.getPort());
			// Open the connection as HTTP or HTTPS according to the protocol and request a response
			if (myURL.getProtocol().equals("http"))
			{
				HttpURLConnection urlConnection = (HttpURLConnection)myURL.openConnection();
				urlConnection.getResponseCode();
			}
			else
			{
				HttpsURLConnection con = (HttpsURLConnection)myURL.openConnection();
				con.getResponseCode();
			}
		}
		catch (SocketException e)
		{
			this.active = false;
			Logger.loggit(4, Messages.ServiceConnection_HTTPErrorMessage,e);
			this.statusText = Messages.ServiceConnection_3 + Messages.ServiceConnection_HTTPErrorMessage;
		}
		catch (SSLException e)
		{
			this.active = false;
			Logger.loggit(4, Messages.ServiceConnection_HTTPSErrorMessage,e);
			this.statusText = Messages.ServiceConnection_3 + Messages.ServiceConnection_HTTPSErrorMessage;
		}
	}

	public synchronized boolean isActive()
	{
		return active;
	}

	public synchronized String getStatusText()
	{
		return statusText;
	}

	@Override
	public boolean connect(boolean login) throws Exception
	{
		initStatus();
		if(!connected)
		{
			try
			{
		        // A login failure is caught and printed, so connected stays false and the call
		        // returns false rather than throwing.
		        if (login && !loggedin)
		        	login();
				connected = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return connected;
	}
}
