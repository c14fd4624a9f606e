/*
 * Keeps one process-wide list of server definitions, loaded from an XML file in the plugin
 * location and written back on save, with a matching TTServer entry kept beside each server. The
 * constructor reads timeouts and the refresh interval from the configuration preference store. It
 * then calls loadservers, which finds the file, copies in a preinstalled XML when the file can't
 * be read, and parses it into FileServer elements plus JCL, port and bookshelf defaults. The list
 * listens to the store and to each added server, and re-fires every event it gets to its own
 * listeners. saveAll rewrites the file only when the list, a server or the defaults report a
 * change.
 */
package com.ca.intertest.server;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.testingtools.core.TTServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * Takes care of retrieving the servers from the properties file
 * It listens to its servers and to the preference store and forwards their
 * property changes to its own listeners.
 * 
 */

public class ServerList implements IPropertyChangeListener
{
	
	static final String cacopyright = "Copyright © 2017 Example Corp";
	/**
	 * Created when the class is initialized, so the constructor's preference reads and file load
	 * run on first use of ServerList.
	 */
	private final static ServerList servers = new ServerList();

	/**
	 * Set by setFileName to the SERVER_FILE name appended to the plugin location.
	 */
	private File propertyFile ;
	/**
	 * Set by adding, removing, switching the default server and any fired event; cleared by
	 * saveAll and after each server read from the file.
	 */
	private boolean changed ;
	/**
	 * True when defaults read from the file were accepted into the store or could not be fully
	 * read; forces saveAll to write even if no server changed.
	 */
	private boolean defaultschanged;
	private ServerElement default_server;
	
	private ArrayList<ServerElement> serverElements = new ArrayList<ServerElement>();
	/**
	 * Kept in step with serverElements by server name through addServerElement and
	 * removeServerElement.
	 */
	private ArrayList<TTServer> ttServers = new ArrayList<TTServer>();
	private ListenerList propertyChangeListeners = new ListenerList();
	
	@Deprecated private int monitorInterval = -1;
	private int connecttime = -1;
	private int responsetime = -1;
	private String serverFilename = null;
	/**
	 * Default port taken from the file's DEFAULT_SERVER_PORT attribute; zero until
	 * initContentFromFile reads it.
	 */
	private int port;
	
	private final ScopedPreferenceStore store;

	//Load data
	private ServerList()
	{
		defaultschanged = false;
		store = (ScopedPreferenceStore) IntertestPlugin.getConfigurationPreferences();
		connecttime =  store.getInt("DEFAULT_SERVER_CONNECT_TIMEOUT");
		responsetime = store.getInt("DEFAULT_SERVER_RESPONSE_TIMEOUT");
		// A negative stored value falls back to the store's default for the same key; the response
		// timeout and refresh interval below follow the same rule.
		if(connecttime<0)
			connecttime = store.getDefaultInt("DEFAULT_SERVER_CONNECT_TIMEOUT") ;
		responsetime = store.getInt("DEFAULT_SERVER_RESPONSE_TIMEOUT") ;
		if(responsetime<0)
			responsetime = store.getDefaultInt("DEFAULT_SERVER_RESPONSE_TIMEOUT") ;
		monitorInterval = store.getInt("DEFAULT_SERVER_REFRESH_TIME") ;
				
		if(monitorInterval<0)
			monitorInterval = store.getDefaultInt("DEFAULT_SERVER_REFRESH_TIME");
		// Loading runs before this list registers with the store, so store writes made while
		// reading the file are not forwarded to listeners.
		loadservers();
		
		store.addPropertyChangeListener(this);
	}
	

	private void loadservers() {
		propertyFile = null;
		FileReader r = null;
		
		try
		{
			// The JCL bundled with the plugin becomes the default for JCL_stream; if reading it
			// fails, the error is only logged.
			store.setDefault("JCL_stream", getDefaultJCL());
		}
		catch(Exception e)
		{
			Logger.loggit(e);
		}
		  
		setFileName();
		File pFile = new File(propertyFile.getPath());
		// A file that can't be read counts as a first run: a preinstalled file is copied in, and
		// setBookshelf then takes the file's bookshelves without asking.
		boolean preinstall = !pFile.canRead();
		if(preinstall)
			importPreInstalled();
		
		// Checked again because importPreInstalled may have just written the file.
		if(pFile.canRead() )
		{
			try {
				r = new FileReader(propertyFile);
				XMLMemento m = XMLMemento.createReadRoot(r);
				// If the file can't be read or parsed, the list stays as it was and nothing is
				// logged.
				initContentFromFile(m, preinstall);
			} 
			catch (IOException e) {}
			catch (WorkbenchException e) {	}
		}
	}

	public static final synchronized ServerList getInstance()
	{
		return servers;
	}
	
	public final static void load()
	{
		// Re-reading adds servers without the existence check, so an entry that
		// getServer(ServerElement) already finds is updated in place, not duplicated.
		servers.loadservers();
	}
	
	public final static void save()
	{
		servers.saveAll();
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) 
	{
		propertyChangeListeners.add(listener) ;
	}

	public void removePropertyChangeListener(IPropertyChangeListener l) 
	{
		if(l!=null)
			propertyChangeListeners.remove(l) ;
	}

	/**
	 * Finds an existing entry by equals and a TTServer by name. With checkIfExists, a match is an
	 * error. Without it, a match has its hostname, name, port, protocol and, for file servers, its
	 * JCL overwritten. A new server gets a TTServer copy with its credentials, a status check,
	 * default handling, this list as listener, and an event.
	 */
	public void addServerElement(ServerElement newServer, boolean checkIfExists) 
		throws ITException 
	{
		ServerElement oldServer = getServer(newServer);
		TTServer oldTTServer = getTomcatServer(newServer);
		if ((checkIfExists) && (oldServer != null))
			  throw new ITException(Messages.ServerList_1);
		// An empty hostname or name, or a port below 1, is rejected before anything changes.
		if ((newServer.getHostname().length() < 1) || (newServer.getName().length() < 1) || (newServer.getPort() < 1))
		{
			throw new ITException(Messages.ServerList_2);
		} 
		if (newServer.getPort() < 1) 
		{
			newServer.setPort(this.port);
		}
		if (oldServer != null) 
		{
			// This is a duplicate, so we join the data...
			oldServer.setHostname(newServer.getHostname());
			oldServer.setName(newServer.getName());
			oldServer.setPort(newServer.getPort());
			oldServer.setProtocol(newServer.getProtocol());
			if (oldServer instanceof FileServer)
			{
				((FileServer) oldServer).setJCL_stream(((FileServer) newServer).getJCL_stream());
			}
			// The TTServer is found by the incoming name, so it is updated only when one has that
			// name.
			if(oldTTServer != null)
			{
				oldTTServer.setHostname(newServer.getHostname());
				oldTTServer.setName(newServer.getName());
				oldTTServer.setPort(newServer.getPort());
				oldTTServer.setProtocol(newServer.getProtocol());
			}
		} 
		else 
		{
			// The port goes to TTServer as a string, e.g. 8080 becomes "8080".
			TTServer newTomcatServer = new TTServer(newServer.getName(),newServer.getHostname(),Integer.toString(newServer.getPort()),null,newServer.getProtocol());
			newTomcatServer.setUser(newServer.getUser());
			newTomcatServer.setPassword(newServer.getPassword());
			newTomcatServer.setSavepassword(newServer.isSavepassword());
			ttServers.add(newTomcatServer);
			if (serverElements.add(newServer))
			{
				newServer.checkStatus(0);
				// Only one server stays default: the old default's flag is cleared before the new
				// one is recorded.
				if (newServer.isDefaultserver())
				{
					ServerElement defaultelement = getDefault_server();
					if (defaultelement != null)
						defaultelement.setDefaultserver(false);
					setDefault_server(newServer);
				}
				newServer.addPropertyChangeListener(this);

				// Old value null and new value the server means an addition; removeServerElement
				// sends the reverse.
				PropertyChangeEvent  event = new PropertyChangeEvent(this,"com.ca.intertest.ui.views.serverview",null,newServer);
				firePropertyChangeListeners(event);
				setChanged(true);
			}
		}
	}

	public void addServerElement(ServerElement element) 
		throws ITException 
	{
		addServerElement(element, true);
	}

	/**
	 * Because this sets changed, any forwarded event, including a preference change from the
	 * store, marks the list as needing a save.
	 */
	public void firePropertyChangeListeners(PropertyChangeEvent event) 
	{
		changed = true ;
		for(Object listener:propertyChangeListeners.getListeners())
			((IPropertyChangeListener)listener).propertyChange(event);
	}

	public int getConnecttime() {
		return connecttime;
	}

	public int getResponsetime() {
		return responsetime;
	}


	public ServerElement getDefault_server() {
		return default_server;
	}

	public int getMonitorInterval() {
		return monitorInterval;
	}

	public File getPropertyFile() {
		return propertyFile;
	}

	/**
	 * First looks for an exact UUID match across all servers, then for a case-insensitive name
	 * match, so "prod" finds a server named "PROD"; returns null if neither matches.
	 */
	public ServerElement getServer(String name) 
	{
		ServerElement element;
		Iterator<ServerElement> iterator = serverElements.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getUUIDString().equals(name))
				return element;
		}
		iterator = serverElements.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getName().equalsIgnoreCase(name))
				return element;
		}
		return null;
	}
	
	public ServerElement getServer(ServerElement server) 
	{
		// Match is by ServerElement.equals, not by name.
		int index = serverElements.indexOf(server);
		return (index >= 0) ? serverElements.get(index) : null;
	}
	
	public TTServer getTomcatServer(ServerElement newServer) {
		Iterator<TTServer> iterator = ttServers.iterator();
		while(iterator.hasNext())
		{
			TTServer server = iterator.next();
			// Exact, null-tolerant name comparison; the first match wins.
			if(Objects.equals(server.getName(), newServer.getName()))
			{
				return server;
			}
		}
		return null;
	}

	/**
	 * Same two passes as getServer(String), but only over servers that are not FileServers, and
	 * the name match is case-sensitive.
	 */
	public ServerElement getCICSServer(String name) 
	{
		ServerElement element;
		ArrayList<ServerElement> list = getCICSServers();
		Iterator<ServerElement> iterator = list.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getUUIDString().equals(name))
				return element;
		}
		iterator = list.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getName().equals(name))
				return element;
		}
		return null;
	}

	/**
	 * Two passes over FileServers only: UUID first, then a case-sensitive name.
	 */
	public FileServer getFileServer(String name) 
	{
		FileServer element;
		ArrayList<FileServer> list = getFileServers();
		Iterator<FileServer> iterator = list.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getUUIDString().equals(name))
				return element;
		}
		iterator = list.iterator();
		while(iterator.hasNext())
		{
			element = iterator.next();
			if (element.getName().equals(name))
				return element;
		}
		return null;
	}

	public ArrayList<ServerElement> getServerElements() 
	{
		// Returns the live list, so changes made through it skip the listeners and the changed
		// flag.
		return serverElements;
	}
	
	private void initContentFromFile(XMLMemento memento, boolean preinstall) 
		throws IOException 
	{
		String JCL = null;
		try
		{
			JCL = memento.getTextData();
			try
			{
				// Missing text, or text under three characters, is replaced by the store's default
				// JCL.
				if (JCL == null || JCL.length()<3)
					JCL = store.getDefaultString("JCL_stream");
			}
			catch(Exception e)
			{}
			
			// The file's JCL replaces the default, not the stored value, so a value the user set
			// in the store is kept.
			store.setDefault("JCL_stream", JCL);	
			store.setValue("DEFAULT_SERVER_PORT", memento.getString("DEFAULT_SERVER_PORT"));
			port = store.getInt("DEFAULT_SERVER_PORT");
			setBookshelf("bookshelf.BATCH", memento, preinstall);
			setBookshelf("bookshelf.CICS", memento, preinstall);
		}
		catch(java.lang.NullPointerException ne)
		{
			// A NullPointerException while reading these defaults skips the rest and marks them
			// changed, so the next save writes them back.
			defaultschanged=true;
		}
		IMemento[] servermementos = memento.getChildren("Server");
		for (IMemento child: servermementos) 
		{
			try 
			{
				addServerElement(new FileServer(child), false);
				// Clears the flag that adding sets, so a fresh load is not seen as unsaved; a
				// server that fails to add is logged and skipped.
				setChanged(false);
			}
			catch (ITException e) 
			{
				Logger.loggit(2,HexUtil.getErrorText(e),e);		}
			}
		}

	/**
	 * On first run the file's value (empty if absent) is stored. Otherwise an empty store value
	 * takes the file's value silently. Two different non-empty values lead to a yes/no dialog
	 * showing both: store "A" and file "B" asks, and yes stores "B". An empty file value keeps the
	 * store value.
	 */
	private void setBookshelf(String property, XMLMemento memento, boolean  preinstall)
	{
		String bookshelf = (preinstall? "" :  store.getString(property));
		String newbookshelf = memento.getString(property);
		if(newbookshelf==null)
			newbookshelf = "";
		if(preinstall)
			store.setValue(property, newbookshelf);
		else
			if(bookshelf.length()==0 && newbookshelf.length()!=0)
			{
				store.setValue(property, newbookshelf);
				defaultschanged = true;
			}
			else
				if(newbookshelf.length()!=0 && !bookshelf.equals(newbookshelf))
				{
					String format = Messages.ServerList_5 + IConstants.LINEFEED +
									Messages.ServerList_6 + 
									IConstants.LINEFEED + Messages.ServerList_7;
					String message = String.format(format, bookshelf, newbookshelf);
					if(MessageDialog.openQuestion(null, Messages.ServerList_8, message))
					{
						store.setValue(property, newbookshelf);
						defaultschanged = true;
					}
				}
		
	}

	/**
	 * Reads the bundle entry named by the default DEFAULT_SERVER_JCL_FILENAME preference and joins
	 * its lines with LINEFEED, so lines "a" and "b" give "a", LINEFEED, "b".
	 */
	public String getDefaultJCL() throws Exception
	{
		Bundle bundle = IntertestPlugin.getDefault().getBundle();
		String jclFilename = store.getDefaultString("DEFAULT_SERVER_JCL_FILENAME");
		   
		URL jclURL = bundle.getEntry(jclFilename);
		BufferedReader urlReader = new BufferedReader(new InputStreamReader(jclURL.openStream()));
		String line = urlReader.readLine();
		StringBuilder text = new StringBuilder("");

		while (line!=null)
		{
			text.append(line);
			text.append(IConstants.LINEFEED);
			line = urlReader.readLine();
		}
		// Drops the trailing LINEFEED; an entry with no lines makes this delete throw, which
		// loadservers catches and logs.
		text = text.delete(text.lastIndexOf(IConstants.LINEFEED), text.length());
		urlReader.close();
		return text.toString();
	}

	/**
	 * Dirty if the list flag, any single server's flag or the defaults flag is set; the loop stops
	 * at the first changed server.
	 */
	public boolean ischanged() 
	{
		boolean serverschange = false;
		Iterator<ServerElement> iterator = serverElements.iterator();
		while(iterator.hasNext())
		{
			ServerElement s = iterator.next();
			if(s.isChanged())
			{
				serverschange = true;
				break;
			}
		}
		return changed||serverschange || defaultschanged;
	}

	public synchronized void removeChangeListener(IPropertyChangeListener listener)
	{
		if(listener!=null)
			propertyChangeListeners.remove(listener);
	}

	public synchronized void removeServerElement(ServerElement element) 
	{
		// Detached first so the removed server's later events no longer reach this list or its
		// listeners.
		element.removePropertyChangeListener(this);
		serverElements.remove(element) ;
		PropertyChangeEvent  event = new PropertyChangeEvent(this,"com.ca.intertest.ui.views.serverview",element,null);
		firePropertyChangeListeners(event);
		setChanged(true);
		
		// The paired TTServer is found by the removed server's name and dropped too.
		TTServer oldTTServer = getTomcatServer(element);
		if(oldTTServer != null)
		{
			ttServers.remove(oldTTServer);
		}
	}

	public ArrayList<TTServer> getTtServers() {
		return ttServers;
	}

	/**
	 * Preferences are always saved first; the XML file is rewritten only when ischanged reports a
	 * change. Flags are cleared before writing.
	 */
	private void saveAll() 
	{
		try
		{
			store.save();
		} 
		catch (IOException e1)
		{
			Logger.loggit(e1);
		}
		if(ischanged())
		{
			setFileName();
			setChanged(false);
			defaultschanged = false;
			// Root "Intertest" holds the JCL as text, the port, protocol and two bookshelves as
			// attributes, and one Server child per element.
			XMLMemento memento = XMLMemento.createWriteRoot("Intertest");
			memento.putTextData( store.getString("JCL_stream"));	
			memento.putString("DEFAULT_SERVER_PORT" , store.getString("DEFAULT_SERVER_PORT"));
			memento.putString("DEFAULT_SERVER_PROTOCOL", store.getString("DEFAULT_SERVER_PROTOCOL"));	
			memento.putString("bookshelf.BATCH", store.getString("bookshelf.BATCH"));
			memento.putString("bookshelf.CICS", store.getString("bookshelf.CICS"));
			
			for (ServerElement element: serverElements)
			{
				IMemento child = memento.createChild("Server");
				// Each server writes its own attributes into its child and clears its own changed
				// flag.
				element.setChild(child);
				element.setChanged(false);
			}
			
			FileWriter out = null;
			try 
			{
				if(!propertyFile.exists())
				{
					propertyFile.createNewFile();
				}
				out = new FileWriter(propertyFile);

			} 
			catch (IOException e) 
			{
				Logger.loggit(2,HexUtil.getErrorText(e),e); 		
				// If the file can't be opened, the memento is dropped and the already cleared
				// flags stay cleared.
				return ;
			}
			try
			{
				memento.save(out);
			}
			catch (IOException e) 
			{
				Logger.loggit(2,HexUtil.getErrorText(e),e); 		
			}
		}
	}

	/**
	 * Public entry for callers to mark the list unsaved.
	 */
	public void setChanged() 
	{
		setChanged(true);
	}
	
	private void setChanged(boolean b) 
	{
		changed = b;
	}

	public void setConnecttime(int connecttime) {
		this.connecttime = connecttime;
		// Persisted at once; if the save fails, the error is logged and the new value stays in
		// memory.
		store.setValue("DEFAULT_SERVER_CONNECT_TIMEOUT", connecttime);
		try
		{
			store.save();
		}
		catch (IOException e)
		{
			Logger.loggit(e);
		}
	}
	

	public void setDefault_server(ServerElement default_server) {
		// Marking changed only on a real switch keeps re-setting the same server from dirtying the
		// list.
		if(!Objects.equals(this.default_server, default_server))
		{
			this.default_server = default_server;
			setChanged(true);
		}
	}

	private void setFileName() 
	{	
		String filename = store.getString("SERVER_FILE");
		 
		// An empty SERVER_FILE is filled with the default file name and saved, so later calls
		// resolve the same file.
		if (filename==null || filename.length()<=0 )
		{
			filename = store.getDefaultString("DEFAULT_SERVER_FILE_NAME");
			store.setValue("SERVER_FILE", filename);
			try
			{
				store.save();
			}
			catch(IOException e)
			{}
		}
		serverFilename = filename;  
		IPath propertyPath = IntertestPlugin.getLocation();
	    propertyPath = propertyPath.append(filename);
	    propertyFile = propertyPath.toFile();
	}

	public String getFilename() 
	{
		// Resolves the name on first use if loading hasn't set it.
		if (serverFilename==null || serverFilename.length()<=0)
			setFileName();
		return serverFilename ;
	}

	public boolean isDefaultschanged() {
		return defaultschanged;
	}
	
	public void setDefaultschanged(boolean defaultschanged) {
		this.defaultschanged = defaultschanged;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) 
	{
		String property = event.getProperty();
		if ("bookshelf.BATCH".equals(property) ||
			"bookshelf.CICS".equals(property))
			changed = true;
		firePropertyChangeListeners (event);
	}
	
	/**
	 * Builds a new list on each call, in serverElements order.
	 */
	public ArrayList<FileServer> getFileServers() 
	{
		ArrayList<FileServer> elements = new ArrayList<FileServer>();
		for (ServerElement server : serverElements) 
		{
			if (server instanceof FileServer) 
			{
				elements.add((FileServer) server);
			}
		}
		return elements;
	}

	/**
	 * Every element that is not a FileServer, in list order.
	 */
	public ArrayList<ServerElement> getCICSServers() 
	{	ArrayList<ServerElement> elements = new ArrayList<ServerElement>();
	for (ServerElement server : serverElements) 
	{
		if (!(server instanceof FileServer)) 
		{
			elements.add(server);
		}
	}
	return elements;
	}

	public int size() {
		return serverElements.size();
	}
	
	/**
	 * The bundle context property ServerFilename must name a directory of readable files ending in
	 * ".xml" (any case). If none are found, nothing happens. If there is one, it is used. If there
	 * are several, a file dialog asks, and cancelling stops. The chosen file must parse as XML; it
	 * is saved into the property file, and errors are logged.
	 */
	private void importPreInstalled()
	{
		String serverFile = null;
		String serverPath = IntertestPlugin.getDefault().getBundle().getBundleContext().getProperty("ServerFilename");
		if(serverPath != null && serverPath.length() > 0)
		{
			File sPath = new File(serverPath);
			if (!sPath.isDirectory())
			{
				return;
			}
			
			File[] files = sPath.listFiles(new FileFilter() {
		        @Override
		        public boolean accept(File file) {
		          if (file.canRead())
		          {
		            String name = file.getName().toLowerCase();
		            return name.endsWith(".xml");
		          } 
		          return false;
		        }
		      });
			if (files.length == 0)
				return;
			else if (files.length == 1) 
				serverFile = files[0].getAbsolutePath();
			else 
			{
				 FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell());
	             fd.setFilterPath(serverPath);
	             fd.setFilterExtensions(new String[]{"*.xml"});
	             fd.setText(Messages.ServerList_13);
	             serverFile = fd.open();
	             if (serverFile == null)
	            	 return;
			}
			try (FileReader fileReader = new FileReader(serverFile))
			{
				XMLMemento xml=XMLMemento.createReadRoot(fileReader);
				FileWriter fileWriter = new FileWriter(getPropertyFile());
				xml.save(fileWriter);
			}
			catch(Exception e)
			{
				Logger.loggit(e);
			}
		}
	}
	
	/**
	 * Case-insensitive name match, unlike the exact match in getTomcatServer.
	 */
	public TTServer getInterTestServerByName(String serverName) {
		Iterator<TTServer> iterator = ttServers.iterator();
		while(iterator.hasNext())
		{
			TTServer server = iterator.next();
			if(server.getName().equalsIgnoreCase(serverName))
			{
				return server;
			}
		}
		return null;
	}


	/**
	 * Same as setConnecttime: field, store value and an immediate save whose failure is only
	 * logged.
	 */
	public void setResponsetime(int wsTimeOut) 
	{
		this.responsetime = wsTimeOut;
		store.setValue( "DEFAULT_SERVER_RESPONSE_TIMEOUT", wsTimeOut);
		try
		{
			store.save();
		}
		catch (IOException e)
		{
			Logger.loggit(e);
		}
	}
}
