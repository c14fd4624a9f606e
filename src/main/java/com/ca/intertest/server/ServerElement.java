package com.ca.intertest.server;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;
import com.ca.intertest.dialogs.UserLogon;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.testingtools.common.Cavhconf;
import com.ca.testingtools.common.TTException;
import com.ca.testingtools.common.TTHttpException;
import com.ca.testingtools.common.XMLCavhuapi;
import com.ca.testingtools.common.XMLDocument;
import com.ca.testingtools.common.XMLRequest;
import com.ca.testingtools.core.ServerConnect;
import com.ca.testingtools.core.TTServer;
import com.ca.testingtools.ui.dialogs.StandbyDialog;
import com.ca.testingtools.ui.dialogs.TT_ErrorDialog;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Central elementBE class for managing data flowing to and from
 * the property Dialog and propertyView.
 *
 */
public abstract class ServerElement implements IAdaptable,
		 Comparator<ServerElement> {
	
	private static final String ERROR_CAVHCONF_REASON = "The CAVHCONF configuration module, which is loaded into the CSA, indicates that the product is not intended to be used on this system.";
	private static final String ERROR_CAVHCONF_MESSAGE = "CA InterTest not available on this system as set in CAVHCONF.";
	private static final String ERROR_DIALOG_TITLE_BATCH = "CA InterTest Batch";
	public static final String ERROR_DIALOG_TITLE_CICS = "CA InterTest for CICS";
	private static final String ERROR_CAVHCONF_OBTAIN = "CAVHCONF could not be obtained from the server.";
	static final String cacopyright = "Copyright \u00a9 2017 CA";
	public static final String HOSTNAME = "Hostname";
	public static final String SERVER_NAME = "Name";

	protected String protocol = "HTTP";
	/*
	 * Name is the InterTest name
	 */
	protected String name = "";
	protected String hostname = "";
	private boolean userDialog = false;
	protected int port = 0;
	private boolean defaultserver = false;
	private String user = "";
	private String password = "";
	private boolean savepassword = false;
	protected boolean changed = false;
	protected ListenerList propertyChangeListeners = new ListenerList();
	protected String  prefix;
	protected ScopedPreferenceStore store;
	private int result = 0;
	private String statusText = Messages.ServerElement_0;
	protected String UUIDString = "";
	private Cavhconf cavhconf = null;
	private boolean checkCavhconf = true;	//	assume call to cavhconf will work

	/**
	 * @param elementME
	 */
	public ServerElement(IMemento elementME) {
		// A missing "Port" entry yields a null Integer, and unboxing it throws. A missing "Host"
		// entry makes the delegated constructor throw on trim.
		this(elementME.getString(SERVER_NAME),
				elementME.getString("Host"),
				elementME.getInteger("Port"),
				elementME.getString("UUID"));
		if (elementME.getString("Protocol") != null) {
			protocol = elementME.getString("Protocol");
		}
		defaultserver = Boolean.valueOf(elementME.getString("Default_Server"));
		// Loading from a memento is not a modification, so the changed flag is reset after the
		// protocol and default flag are applied.
		changed = false;
	}

	/**
	 * Instantiates a new server element.
	 *
	 * @param name 			String
	 * @param host 			String
	 * @param port 			int
	 * @param uuid 			UUID (String)
	 * @param protocol 		String
	 */
	protected ServerElement(String name, String host, int port, String uuid,
				String protocol) {
			this(name, host, port, uuid);
			this.protocol = protocol;
	}

	/**
	 * Instantiates a new ServerElement
	 *
	 * @param name 			String
	 * @param host 			String
	 * @param port 			int
	 * @param uuid 			UUID (String)
	 */
	protected ServerElement(String name, String host, int port, String uuid) {
		// The preference keys are prefixed with the UUID, so user, password and save flag are
		// stored per server; a null or empty uuid is replaced by the fresh UUID of setUUIDString.
		store = new ScopedPreferenceStore(
				new ConfigurationScope(), "com.ca.intertest");
		this.name = (name == null) ? "" : name;
		// host must not be null here, or trim throws. The name is the only argument that gets
		// null-defaulted.
		this.hostname = host.trim();
		this.port = port;
		this.UUIDString = uuid;
		// A null or empty uuid is replaced with a random one and marks the element changed, but
		// changed is reset to false at the end of the constructor.
		setUUIDString(uuid);
		this.prefix = UUIDString + "_";
		savepassword = store.getBoolean(prefix + "SAVE_PASSWD");
		user = store.getString(prefix + "UserID");
		if (savepassword) {
			password = store
					.getString(prefix + "Password");
			// The stored password is decrypted with the user ID; setUser stores it again for a new user.
			password = HexUtil.decryptPassword(user, password);
		}
		changed = false;
	}

	/**
	 * Add a listener.
	 *
	 * @param pcl IPropertyChangeListener
	 */
	public void addPropertyChangeListener(IPropertyChangeListener pcl) {
		propertyChangeListeners.add(pcl);
	}

	/**
	 * Remove a listener.
	 *
	 * @param pcl IPropertyChangeListener
	 */
	public void removePropertyChangeListener(IPropertyChangeListener pcl) {
		if (pcl != null) {
			propertyChangeListeners.remove(pcl);
		}
	}

	/**
	 * @param o1 ServerElement
	 * @param o2 ServerElement
	 * @return 0 if servers equal, -1 if o1 less than o2, else 1
	 */
	@Override
	public int compare(ServerElement o1, ServerElement o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o2 == null) {
			return -1;
		}
		if (o1 == null) {
			return 1;
		}
		// The order is by name, ignoring case, then by port ascending. Nulls sort last. Equality
		// instead uses the UUID, so two elements can compare as 0 yet be unequal.
		int result = o1.name.compareToIgnoreCase(o2.getName());
		if (result == 0) {
			result = (o1.port == o2.getPort()) ? 0 : 
					(o1.port < o2.getPort()) ? -1 : 1;
		}
		return result;
	}

	/**
	 * Compares this object with the specified object for order.  Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.<p>
	 *
	 * The implementor must ensure {@code sgn(x.compareTo(y)) ==
	 * -sgn(y.compareTo(x))} for all {@code x} and {@code y}.  (This
	 * implies that {@code x.compareTo(y)} must throw an exception iff
	 * {@code y.compareTo(x)} throws an exception.)<p>
	 *
	 * The implementor must also ensure that the relation is transitive:
	 * {@code (x.compareTo(y) > 0 && y.compareTo(z) > 0)} implies
	 * {@code x.compareTo(z) > 0}.<p>
	 *
	 * Finally, the implementor must ensure that {@code x.compareTo(y)==0}
	 * implies that {@code sgn(x.compareTo(z)) == sgn(y.compareTo(z))}, for
	 * all {@code z}.<p>
	 *
	 * It is strongly recommended, but <i>not</i> strictly required that
	 * {@code (x.compareTo(y)==0) == (x.equals(y))}.  Generally speaking, any
	 * class that implements the {@code Comparable} interface and violates
	 * this condition should clearly indicate this fact.  The recommended
	 * language is "Note: this class has a natural ordering that is
	 * inconsistent with equals."
	 *
	 * @param anotherServer the object to be compared.
	 * @return  a negative integer, zero, or a positive integer as this object
	 *			is less than, equal to, or greater than the specified object.
	 *
	 */
	public int compareTo(ServerElement anotherServer) {
		return compare(this, anotherServer);
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * 
	 * @param obj 		Object
	 * @return 			boolean
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj instanceof ServerElement) {
			// Identity is the UUID alone. Name, host and port play no part.
			return UUIDString.equals(((ServerElement)obj).getUUIDString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return UUIDString.hashCode();
	}

	/**
	 * Fires all registered listeners with the given event.
	 * @param event IPropertyChangeEvent
	 */
	public void firePropertyChangeListeners(PropertyChangeEvent event) {
		// Any fired event marks the element as needing its memento written.
		changed = true;
		Object[] list = propertyChangeListeners.getListeners();
		for (Object listener : list) {
			((IPropertyChangeListener) listener).propertyChange(event);
		}
	}

	/**
	 *	Method that is responsible for returning an object which is an instance of
	 * the given class associated with this object.
	 *
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter
	 *
	 */
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	public Object[] getChildren(Object o) {
		return null;
	}

	/**
	 * The Host name for the TTServer.
	 *
	 * @return String
	 */
	public String getHostname() {
		return (hostname == null) ? null  : hostname.trim();
	}

	/**
	 * Sets user. Brings up a dialogue if no user available.
	 * 
	 * @return String
	 * 
	 * @throws ITException if fail user logon
	 */
	public String getLogonUser() throws ITException {
		// A user prompted for earlier is returned without a dialog. An empty user always reopens
		// the dialog.
		if (userDialog && user.length() >= 1) {
			return user;
		}
		Display display = IntertestPlugin.getDefault()
				.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				UserLogon dialog = new UserLogon(null, ServerElement.this);
				dialog.create();
				// The dialog runs on the UI thread through syncExec, and its return code is stored
				// in a field so this thread can read it after syncExec returns. Any code other
				// than 0 counts as cancelled.
				result = dialog.open();
			}
		});
		if (result != 0) {
			throw new ITException(Messages.ServerElement_3);
		}
		userDialog = true;
		return user;
	}

	public String getName() {
		return name;
	}

	/*
	 * Returns always null
	 */
	public Object getParent(Object o) {
		return null;
	}

	public String getPassword() {
		return(password == null) ? "" : password;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUser() {
		return(user);
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isDefaultserver() {
		return defaultserver;
	}

	public boolean isSavepassword() {
		return savepassword;
	}

	/**
	 * Set whether memento will need to be written out.
	 *
	 * @param changed 		new value
	 */
	public final void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setChild(IMemento child) {
		child.putString(SERVER_NAME, getName());
		child.putString("Host", getHostname());
		child.putInteger("Port", getPort());
		child.putString("Protocol", getProtocol());
		child.putString("Default_Server", Boolean.toString(defaultserver));
		// The UUID is created lazily when saving, so every written memento has a non-empty UUID.
		if (UUIDString.length() == 0) {
			UUIDString = UUID.randomUUID().toString();
		}
		child.putString("UUID", UUIDString);
	}

	public void setDefaultserver(boolean newValue) {
		if (defaultserver == newValue) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this,
				"Default Server", defaultserver, newValue);
		defaultserver = newValue;
		firePropertyChangeListeners(event);
		changed = true;
	}

	public void setHostname(String newhostname) {
		newhostname = (newhostname == null) ? "" : newhostname.trim();
		if (newhostname.equals(hostname)) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, HOSTNAME,
				hostname, newhostname);
		hostname = newhostname;
		firePropertyChangeListeners(event);
		changed = true;
		// The matching registered TTServer is found by name and kept in sync. The same applies in
		// setPort, setProtocol and setUser.
		TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setHostname(newhostname);
		}
	}

	public void setPassword(String password) {
		// Only a changed password is stored. The stored value is encrypted from the untrimmed
		// argument, while the field keeps the trimmed copy. A null argument throws.
		if (this.password == null || !this.password.equals(password)) {
			this.password = password.trim();
			if (savepassword) {
				// The password is written to preferences only while the save flag is set.
				store.setValue(prefix + "Password", HexUtil.encryptPassword(user, password));
				try {
					store.save();
				} catch (IOException e) {
				}
			}
			changed = true;
			// the HTTP services (the configuration check, listings) sign on with the paired TTServer
			TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
			if (ttServer != null) {
				ttServer.setPassword(this.password);
			}
		}
	}

	public void setPort(int newport) {
		if (port == newport) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, "Port", 
				port, newport);
		port = newport;
		firePropertyChangeListeners(event);
		changed = true;
		TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setPort(newport);
		}
	}

	public void setProtocol(String newProtocol) {
		// This is a reference comparison, so an equal string held in a different object still
		// fires an event.
		if (protocol == newProtocol) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, "Protocol",
				protocol, newProtocol);
		protocol = newProtocol;
		firePropertyChangeListeners(event);
		changed = true;
		TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setProtocol(newProtocol);
		}
	}

	/**
	 * Save the user given password in an encrypted form.
	 * 
	 * @param newValue 	true if password to be saved
	 */
	public void setSavepassword(boolean newValue) {
		if (savepassword == newValue) {
			return;
		}
		savepassword = newValue;
		// Turning the flag on stores the current password, turning it off removes the stored one.
		store.setValue(prefix + "SAVE_PASSWD", savepassword);
		store.setValue(prefix + "Password", savepassword ? HexUtil.encryptPassword(user, getPassword()) : "");
		try {
			store.save();
		} catch (IOException e) {
		}
		// the logon dialog of the paired TTServer starts from this flag
		TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setSavepassword(savepassword);
		}
	}

	/**
	 * Set a new user for this connection
	 * 
	 * @param newValue 		String containing new value
	 */
	public void setUser(String newValue) {
		newValue = (newValue == null) ? "" : newValue.trim();
		if (user.equals(newValue)) {
			return;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, "UserID", 
				user, newValue);
		user = newValue;
		firePropertyChangeListeners(event);
		changed = true;
		// The user ID is always persisted, whether or not the password is saved.
		store.setValue(prefix + "UserID", user);
		if (savepassword) {
			store.setValue(prefix + "Password", HexUtil.encryptPassword(user, getPassword()));
		}
		try {
			store.save();
		} catch (IOException e) {
		}
		/* Set the same user in InterTestServer object */
		TTServer ttServer = ServerList.getInstance()
				.getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setUser(newValue);
		}
	}

	@Override
	public String toString() {
		return String.format(Messages.ServerElement_9,
				getName(), getHostname(), getPort());
	}

	/**
	 * Clears awareness whether results of a user logon call were successful.
	 */
	public void resetUserDialog() {
		userDialog = false;
		TTServer ttServer = ServerList.getInstance().getInterTestServerByName(name);
		if (ttServer != null) {
			ttServer.setUserDialog(false);
		}
	}

	/**
	 * Sets awareness to true - indicating that user logon call was successful.
	 */
	protected void setUserDialog() {
		userDialog = true;  // indicate already had users called
	}

	/**
	 * Private routine to set the UUID associated with the server
	 * @param uuid UUIDString
	 */
	private final void setUUIDString(String uuid) {
		if (uuid == null || uuid.length() == 0) {
			UUIDString = UUID.randomUUID().toString();
			changed = true;
		} else if (!uuid.equals(UUIDString)) {
			UUIDString = uuid;
			changed = true;
		}
	}

	/**
	 * Returns the UUID String
	 *
	 * @return String
	 */
	public String getUUIDString() {
		// always check that UUID is valid
		setUUIDString(UUIDString);
		return UUIDString;
	}

	public void setName(String newName) {
		newName = (newName == null) ? "" : newName.trim();
		if (name.equals(newName)) {
			return;
		}
		// The old name is kept because the registered TTServer is still listed under it until its
		// setName call.
		String oldServerName = name;  //	save the old name
		PropertyChangeEvent event = new PropertyChangeEvent(this,
				SERVER_NAME, name, newName);
		name = newName;
		firePropertyChangeListeners(event);
		changed = true;
		TTServer oldTTServer = ServerList.getInstance()
				.getInterTestServerByName(oldServerName);
		if (oldTTServer != null) {
			oldTTServer.setName(newName);
		}
	}
	
	/**
	 * @return the statusText
	 */
	public String getStatusText() {
		return statusText;
	}
	
	/**
	 * @param newValue		String
	 * @return the old statusText
	 */
	public String setStatusText(String newValue) {
		newValue = (newValue == null) ? "" : newValue.trim();
		if (statusText.equals(newValue)) {
			// When the status is unchanged, the cached configuration is dropped and the check is
			// re-armed, so the next isEnabled call fetches CAVHCONF again. A status change alone
			// does not clear the cache.
			cavhconf = null;	//	ensure that Pint is redone
			checkCavhconf = true;
			return newValue;
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this,
				"StatusText", statusText, newValue);
		String oldValue = statusText;
		statusText = newValue;
		firePropertyChangeListeners(event);
		changed = true;

		// On a real change, the previous text is returned. When the text is unchanged, the new
		// value is returned instead.
		return oldValue;
	}

	/**
	 * Creates a job to call the server and obtain a response.
	 * 
	 * @param delayStart	long ... zero for immediate start
	 * @return			Actual job created
	 */
	public Job checkStatus(long delayStart) {
		CheckStatusJob job = new CheckStatusJob(this);
		// The job is a low-priority system job, so no progress is shown to the user.
		job.setPriority(Job.DECORATE);
		job.setSystem(true);
		job.schedule(delayStart);
		return(job);
	}

	/**
	 *	Check the status of the server.
	 *
	 */
	private class CheckStatusJob extends Job {
		final ServerElement server;

		/**
		 * Create server ping status job
		 * @param server				server to have status checked
		 */
		public CheckStatusJob(ServerElement server) {
			super(Messages.ServerElement_12 + server.getName());
			this.server = server;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			ServiceConnection connection = new ServiceConnection(server);
			// The status text is updated on the job's thread, so listeners are notified off the UI
			// thread.
			server.setStatusText(connection.getStatusText());
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Gets CAVHCONF for server.
	 * 
	 */
	private void checkPint() {
		// The fetch runs only when the status text is "Available". Otherwise isEnabled sees a null
		// configuration but returns true because the server is not available.
		if (getStatusText().equals("Available")) {
			//	ask the server to send CAVHCONF
			XMLDocument xmldoc = null;
			try {
				xmldoc = com.ca.testingtools.common.XMLCavhuapi
						.generatePintRequest();
			} catch (TTException e) {
				e.printStackTrace();
			}
			// The standby dialog stays open while the caller blocks in join, and the finally block
			// always closes it, even if the wait is interrupted.
			StandbyDialog dialog = new StandbyDialog(null, 
					"Fetching server configuration.");
			dialog.open();
			CheckPintJob job = new CheckPintJob(this, xmldoc);
			job.schedule();
			try {
				job.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} finally {
				dialog.close();
			}
		}
	}
	
	private class CheckPintJob extends Job {
		private ServerElement server;
		private XMLDocument xmlDoc;
		
		public CheckPintJob(ServerElement server, XMLDocument xmlDoc) {
			super(server.getName());
			this.server = server;
			this.xmlDoc = xmlDoc;
		}

		@Override
		protected IStatus run(IProgressMonitor arg0) {
			// The lookup goes by the element's current name, so a rename not yet applied to the
			// registered TTServer can make the lookup miss.
			String apacheServerName = getName();
			TTServer apacheServer = ServerList.getInstance()
					.getInterTestServerByName(apacheServerName);
			ServerConnect connection = new ServerConnect(apacheServer,
					"testingtools/utility");
			XMLRequest xmlResponse = null;
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				xmlResponse = connection.connect("conf", map, true, xmlDoc);
			} catch (TTHttpException e) {
				// A 404 means the server has no configuration service. Clearing checkCavhconf
				// stops every later fetch, and from then on isEnabled always returns true for this
				// element.
				if (e.getHttpStatusCode() == 404) {
					//	CAVHCONF cannot be obtained from this server, skip the check
					server.checkCavhconf = false;
					return Status.OK_STATUS;
				}
				e.printStackTrace();
				return Status.CANCEL_STATUS;
			} catch (TTException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
			}
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = null;
			try {
				// do not resolve external entities in the server response
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				dBuilder = dbFactory.newDocumentBuilder();
				Document rdoc = dBuilder.parse(xmlResponse.toInputStream());
				// The configuration is cached on the element. isEnabled reuses it until
				// setStatusText is called with an unchanged value.
				server.cavhconf = XMLCavhuapi.parseCavhuapiResponse(rdoc);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
			} catch (SAXException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
			} catch (IOException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Checks with the server that the product is not disabled by CAVHCONF.
	 * 
	 * @param isCICS true if CICS, else false for Batch
	 * @return true if supported, else false
	 * @throws TTException 
	 */
	public boolean isEnabled(boolean isCICS) throws TTException {
		if (checkCavhconf) {
			if (cavhconf == null) {
				checkPint();
			}
		}
		
		// Returns true, so the product is treated as enabled, when the configuration check was
		// skipped after a 404 or the server is not "Available". The bitwise OR of two 0/1 flags is
		// nonzero if either condition holds.
		if(((checkCavhconf?0:1)|(getStatusText().equals("Available")?0:1)) != 0) {
			return(true);	//	checkCavhconf failed or server isn't available yet
		}
		// Reached only when the check is still wanted and the server is available, so a null here
		// means the fetch job failed or was cancelled.
		if (cavhconf == null) {
			throw new TTException(ERROR_CAVHCONF_OBTAIN);
		}
		if (isCICS) {
			return cavhconf.isPintIntci();
		} else {
			return cavhconf.isPintIntbt();
		}
	}
	
	/**
	 * Reports in error dialog if not supported.
	 * 
	 * @param isCICS true if CICS, else false for Batch
	 */
	public void reportCavhconfError(boolean isCICS) {
		reportCavhconfError(isCICS, new TTException(ERROR_CAVHCONF_REASON));
	}
	
	/**
	 * Reports in error dialog if not supported.
	 * 
	 * @param isCICS true if CICS, else false for Batch
	 * @param e explaining why Pint server side may have failed
	 */
	public void reportCavhconfError(boolean isCICS, TTException e) {
		String title;
		if (isCICS) {
			title = ERROR_DIALOG_TITLE_CICS;
		} else {
			title = ERROR_DIALOG_TITLE_BATCH;
		}
		TT_ErrorDialog.openError(null, title, ERROR_CAVHCONF_MESSAGE, 
				e);
	}
}
