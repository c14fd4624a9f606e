package com.ca.intertest.server;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.ITSecurityException;
import com.ca.testingtools.common.TTException;
import com.ca.testingtools.core.TTServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class FileServer extends ServerElement {

    public static final int SECURITY_FAILURE = -100;

	private String JCL_stream = null;		//	the JCL stream submitted to start the server
	
	private int reply;
	private String text;

	//	arbitrary data attached to the server
	private Object data = null;
	
	/**
	 * Instantiation for internal use
	 * @param child
	 */
	public FileServer(IMemento child) {
		super(child);
		// The memento's text data holds the JCL stream, and setChild writes it back there. Loading
		// it does not count as a change.
		JCL_stream = child.getTextData();
		changed = false;
	}
	
	/**
	 * Instantiation for new server
	 * @param name
	 * @param host
	 * @param port
	 * @param protocol
	 */
	public FileServer( String name,String host, int port, String protocol ) {
		super(name,host, port,null,protocol);
		store = new ScopedPreferenceStore(new ConfigurationScope(), "com.ca.intertest"); //$NON-NLS-1$
		this.name = name;
		this.hostname = host;
		this.port = port;
		this.prefix = UUIDString+"_";
		this.protocol = protocol;
		changed = false;
	}

	/**
	 * Setup the memento store with the proper basic data
	 */
	@Override
	public void setChild(IMemento child) {
		super.setChild(child);
		child.putTextData(getJCL_stream());
	}

	/**
	 * Start the server by submitting its JCL stream to JES through FTP
	 */
	public String startServer() throws ITException, Exception {
		String userID = getLogonUser();
		final FTPClient ftp = new FTPClient();
		// A connect failure throws straight out of this method. Only errors after connecting
		// become reply codes.
		ftp.connect(hostname);
		// run() cannot throw checked exceptions, so its outcome comes back through reply and text.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			@Override
			public void run() {
				try {
					if ( ftp.login(userID, getPassword()) ) {
						// login succeeded
						String jclbuf = getJCL_stream().replaceAll("%user%", userID.trim().toUpperCase());
						jclbuf = jclbuf.replaceAll("%password%", Matcher.quoteReplacement(getPassword()));
						jclbuf = jclbuf.replaceAll("%port%", Integer.toString(port));
						jclbuf = jclbuf.replaceAll(Messages.FileServer_4, hostname);
						ftp.enterLocalPassiveMode();
						// With FILETYPE=JES, the stored file is submitted to JES as a job rather
						// than written as a data set.
						reply = ftp.site("FILETYPE=JES");
						if ( !FTPReply.isPositiveCompletion(reply)) {
							ftp.disconnect();
							reply = -1;
							text = Messages.FileServer_6+ftp.getReplyString();
						} else if ( !ftp.storeFile("JCL", new ByteArrayInputStream(jclbuf.getBytes())) ) {
							ftp.disconnect();
							reply = -1;
							text = Messages.FileServer_8+ftp.getReplyString();
						} else {
							String[] result = ftp.getReplyStrings();
							text = Messages.FileServer_9;
							// Any text after "250-" in the first reply line is appended to the
							// success message. If the marker is absent, only the fixed message
							// remains.
							int index = result[0].indexOf("250-");
							if ( index>=0 ) {
								text += result[0].substring(index+4).trim();
							}
							ftp.disconnect();
							reply = 0;
						}
					} else {
						ftp.disconnect();
						resetUserDialog();
						// A rejected login resets the user dialog and maps to SECURITY_FAILURE.
						reply = SECURITY_FAILURE;
						text = Messages.FileServer_11;
					}
				} catch (IOException e) {
					reply = -1;
					text = HexUtil.getErrorText(e);
				}
			}
		} );
		// 0 means the job was submitted and SECURITY_FAILURE means the login was rejected.
		// Anything else (-1) is an FTP or I/O failure.
		if ( reply==0 ) {
			return text;
		} else if ( reply==FileServer.SECURITY_FAILURE ) {
			throw new ITSecurityException(text);
		} else {
			throw new ITException(text);
		}
	}

	/**
	 * Stop the server
	 * This is essentially a no-op 
	 */
	public boolean stopServer() {
		return true;
	}

	/**
	 * Get the JCL stream, falling back to the configuration preference
	 * when none is set
	 * @return the JCL stream
	 */
	public String getJCL_stream() {
		// A stream shorter than three characters counts as unset and is replaced by the
		// configuration preference, which is then kept.
		if ( JCL_stream==null || JCL_stream.length()<3 ) {
			JCL_stream = IntertestPlugin.getConfigurationPreferences().getString("JCL_stream");
		}
		return JCL_stream;
	}

	/**
	 * Set the JCL stream
	 * @param jcl_stream
	 */
	public void setJCL_stream(String jcl_stream) {
		JCL_stream = jcl_stream;
		changed = true;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * This uses the value of the latest web server signon to determine user/password to pass
	 * to FTP
	 */
	@Override
	public String getLogonUser() throws ITException {
		// Credentials come from the web server entry of the same name. The password is decrypted
		// with the user name and copied here before the base class is asked.
		TTServer thisServer = ServerList.getInstance().getInterTestServerByName(getName());
		try {
			thisServer.getLogonUser();
		} catch (TTException e) {
			throw new ITException(e);
		}
		String newUser = thisServer.getUser();
		setPassword(HexUtil.decryptPassword(newUser, thisServer.getEPassword()));
		setUser(newUser);
		setSavepassword(thisServer.isSavepassword());
		setUserDialog();
		return super.getLogonUser();
	}

}
