/*
 * Sends file and member requests to the server's "intertest/server" endpoint and turns each reply
 * into a CVMO. getMembers and getfile(Member) wrap one message in a CVMI and send it through
 * processTomcat as a passthru command. getFile goes through doTomcatDownload, and putFile goes
 * through doTomcatUpload. Each of these paths copies the resulting CVMO's error level, message and
 * count into the inherited error fields. An empty DSN is rejected by setError before any request
 * is made.
 */
package com.ca.intertest.server;

import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.tools.Command;
import com.ca.intertest.tools.FileAccessMessage;
import com.ca.intertest.tools.FileGetMessage;
import com.ca.intertest.tools.FileNameExtended;
import com.ca.intertest.tools.FilePutMessage;
import com.ca.intertest.tools.FileReceiveMessage;
import com.ca.intertest.tools.GDSNMessage;
import com.ca.intertest.tools.GMBRMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.MemberInfo;
import com.ca.testingtools.common.XMLRequest;
import com.ca.testingtools.core.ServerConnect;
import com.ca.testingtools.core.TTServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.entity.ByteArrayEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * File service connection.
 * Provides file and member transfer services through the server
 * 
 *
 */
public class FileConnection extends Connection {

	/**
	 * Holds the response from the latest processTomcat call; the download and upload paths use
	 * local variables of the same name instead.
	 */
	private XMLRequest xml;
	/**
	 * Copyright statement
	 */
    final static String cacopyright = "Copyright \ufffd 2017 CA"; 
	
	/**
	 * Create the connection
	 */
	public FileConnection(ServerElement server) {
		super(server);
	}
	
	/**
	 * Get the list of members in the named PDS
	 * @param DSN
	 * @return CVMO 
	 */
	public CVMO getMembers(String DSN) {
		CVMI cvmi = new CVMI();
		GDSNMessage msg = new GDSNMessage();
		msg.setDSName(DSN);
		cvmi.addMessage(msg);
		// Signs on, sends an empty parameter map, and carries the CVMI bytes as the request body.
		return processTomcat(true,new HashMap<String,Object>(),cvmi);
	}
	
	/**
	 * Get the file indicated in the FileNameExtended record
	 * @param file
	 * @return CVMO
	 */
	public CVMO getFile(FileNameExtended file) {
		// With an empty DSN, the request is never sent; a status 16 CVMO naming the member comes
		// back instead.
		if ( file.getDSN().length()==0 ) {
			return setError( file.getMemberName() );
		}
		CVMI cvmi = new CVMI();
		FileGetMessage msg = new FileGetMessage(file);
		cvmi.addMessage(msg);
		return doTomcatDownload(cvmi);

	}

	/**
	 * Looks up the TTServer by this server's name and sends the getfile command with the file's
	 * parameters. A nonzero response error level gives one status message, and a missing
	 * attachment gives status 16. Otherwise it returns a FileReceiveMessage whose input stream is
	 * left open on the attached file.
	 */
	private CVMO doTomcatDownload(CVMI cvmi) {
		String apacheServerName = server.getName();
		TTServer apacheServer = ServerList.getInstance()
				.getInterTestServerByName(apacheServerName);
		ServerConnect connect = new ServerConnect(apacheServer,"intertest/server");
		CVMO cvmo = new CVMO();
		try {
			ByteArrayEntity entity = null;
			byte[] data;
			if ( cvmi!=null && cvmi.size()>0 ) {
				data = cvmi.getArray();
				entity = new ByteArrayEntity(data);
				entity.setContentType("application/vnd.ca.intertest.dsect");
			}
			// Requires the last message in the CVMI to be a FileGetMessage, which getFile
			// guarantees.
			Map<String, Object> map = ((FileGetMessage) cvmi.getLastMessage()).getFile().getParms();
			XMLRequest xml = connect.connect(Command.getfile.toString(), map, true,false,entity);
			errorLevel = xml.getErrorLevel();
			errorMessage = xml.getErrorMessage();
			if ( errorLevel!=0 ) {
				errorCount = 1;
				cvmo.addMessage( new StatusMessage( (short)errorLevel, errorMessage ));
				return cvmo;
			}
			File file = xml.getAttachedFile();
			if ( file==null ) {
				cvmo.addMessage( new StatusMessage( (short)16, "No File received from server" ));
				return cvmo;
			}
			// The returned file name comes from the response's command attributes, not from the
			// request.
			FileNameExtended filename = new FileNameExtended(getParms(xml));
			FileReceiveMessage receivemsg = new FileReceiveMessage(filename);
			receivemsg.setFilesize( file.length() );
			cvmo.addMessage(receivemsg);
			receivemsg.isStream();
			receivemsg.setInputstream(new FileInputStream( file ));
		} catch (ITException e) {
			cvmo = new CVMO();
			log.log(Level.WARNING,"",e);
			cvmo.addMessage( new StatusMessage( (short)63,HexUtil.getErrorText(e)));
		} catch (Exception e ) {
			cvmo = new CVMO();
			log.log(Level.WARNING,"",e);
			connected = false;
			cvmo.addMessage( new StatusMessage( (short)64,Messages.Connection_13+HexUtil.getErrorText(e)));
		} finally {
			// Runs after the early returns too, replacing the error fields set above with the
			// CVMO's own summary.
			processStatusMessages( cvmi,cvmo);
			errorLevel = cvmo.getErrorLevel();
			errorMessage = cvmo.getErrorMessage();
			errorCount = cvmo.getErrorCount();
		}
		return cvmo;
	}

	/**
	 * Maps every attribute of the response command element by name. For example, attributes a="1"
	 * b="2" yield {a=1, b=2}.
	 */
	private Map<String, Object> getParms(XMLRequest xml) {
		Element command = xml.getCommand();
		NamedNodeMap parms = command.getAttributes();
		int size = parms.getLength();
		HashMap<String,Object> map = new HashMap<String, Object>(size);
		for ( int ix=0;ix<size;ix++ ) {
			Node item = parms.item(ix);
			map.put(item.getNodeName(), item.getNodeValue());
		}
		return map;
	}

	/**
	 * Save the file sent in the FilePutMessage
	 * @param file
	 * @return CVMO
	 */
	public CVMO putFile(FileNameExtended file) {
		CVMI cvmi = new CVMI();
		FilePutMessage msg = new FilePutMessage(file);
		cvmi.addMessage(msg);
		return doTomcatUpload(cvmi);
	}

	/**
	 * Stages the outgoing content in a temporary file and sends it with the putfile command. Only
	 * a nonzero response error level adds a status message; a successful upload returns an empty
	 * CVMO.
	 */
	private CVMO doTomcatUpload(CVMI cvmi) {
		String apacheServerName = server.getName();
		TTServer apacheServer = ServerList.getInstance()
				.getInterTestServerByName(apacheServerName);
		ServerConnect connect = new ServerConnect(apacheServer,"intertest/server");
		CVMO cvmo = new CVMO();
		String line;
		FilePutMessage message = (FilePutMessage) cvmi.getMessage(1);
		try {
			// The temporary file is also registered for removal when the JVM exits.
			File tempfile = File.createTempFile("CAIT", ".upload");
			tempfile.deleteOnExit();
			// Copies the stream as text using the default charset. Line endings become the
			// platform separator, and the last line always ends with one. The writers are closed
			// before the send, so the file is complete.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(message.getInputstream()));
					OutputStream fileout = new FileOutputStream(tempfile);
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileout))) {
				line = reader.readLine();
				while (line != null) {
					writer.write(line);
					writer.newLine();
					line = reader.readLine();
				}
			}
			// The source is deleted only after the copy succeeds; if the copy throws, it is kept.
			deleteFile(message);
			Map<String, Object> map = ((FilePutMessage) cvmi.getLastMessage()).getFile().getParms();
			XMLRequest xml = connect.connect(Command.putfile.toString(), map, true,false,tempfile);
			errorLevel = xml.getErrorLevel();
			errorMessage = xml.getErrorMessage();
			if ( errorLevel!=0 ) {
				errorCount = 1;
				cvmo.addMessage( new StatusMessage( (short)errorLevel, errorMessage ));
			}
			return cvmo;
		} catch (Exception e) {
			cvmo = new CVMO();
			log.log(Level.WARNING,"",e);
			connected = false;
			cvmo.addMessage( new StatusMessage( (short)64,Messages.Connection_13+HexUtil.getErrorText(e)));
		} finally {
			processStatusMessages( cvmi,cvmo);
			errorLevel = cvmo.getErrorLevel();
			errorMessage = cvmo.getErrorMessage();
			errorCount = cvmo.getErrorCount();
		}
		return cvmo;
	}

	/**
	 * Get the member indicated in the Member record
	 * @param member
	 * @return CVMO
	 */
	public CVMO getfile(Member member) {
		// The same empty-DSN guard as getFile, reported with the member name.
		if ( member.getDsn().length()==0 ) {
			return setError( member.getName() );
		}
		CVMI cvmi = new CVMI();
		GMBRMessage getmember = new GMBRMessage();
		try {
			// Sets the submessage ID to 1; a failure to set it is ignored.
			getmember.setSubmessageID((short)1);
		} catch (ITException e ) {
		}
		// The member's attributes, name, date and time form the MemberInfo, while the selected
		// date and time go directly on the message.
		MemberInfo info = new MemberInfo( member.getAttributes() );
		info.setMember( member.getName() );
		info.setDate( member.getDate() );
		info.setTime( member.getTime() );
		getmember.setMemberinfo(info);
		getmember.setDSN(member.getDsn());
		getmember.setSelectedDate(member.getSelectedDate());
		getmember.setSelectedTime(member.getSelectedTime());
		cvmi.addMessage(getmember);
		return processTomcat(true,new HashMap<String,Object>(),cvmi);
	}

	/**
	 * Logs the status with a new ITException so a stack trace is recorded. It sets the error level
	 * and message but leaves errorCount untouched.
	 */
	private CVMO setError(String name) {
		CVMO cvmo = new CVMO();
		String text = String.format(Messages.FileConnection_5,name);
		StatusMessage status = new StatusMessage( (short)16, text );
		cvmo.addMessage(status);
		StatusMessage.logStatus(status,null,new ITException());
		setErrorLevel(status.getStatus());
		setErrorMessage(text);
		return cvmo;
	}

	/**
	 * Delete the file associated with the message
	 * @param file
	 */
	public void deleteFile( FileAccessMessage file ) {
		// Deletes only when the message is flagged for deletion and its object is a File; the
		// result of delete is ignored.
		if ( file.isDelete() ) {
			Object obj = file.getObject();
			if ( obj instanceof File ) {
				((File)obj).delete();
			}
		}
	}

	/**
	 * Process the CVMI as a passthrough
	 * @param doSignon
	 * @param map
	 * @param cvmi
	 * @return CVMO
	 */
	public CVMO processTomcat(boolean doSignon,Map<String,Object> map, CVMI cvmi) {
		String apacheServerName = server.getName();
		TTServer apacheServer = ServerList.getInstance()
				.getInterTestServerByName(apacheServerName);
		ServerConnect connect = new ServerConnect(apacheServer,"intertest/server");
		CVMO cvmo = null;
 		// Without a CVMI, no body is sent. A reply with no attachment then yields an empty CVMO
 		// rather than an error.
 		boolean hasCvmi = cvmi!=null && cvmi.size()>0;
 		if ( map==null ) {
 			map = new HashMap<String, Object>();
 		}
		try {
			ByteArrayEntity entity = null;
			byte[] data;
			if ( hasCvmi ) {
				data = cvmi.getArray();
				entity = new ByteArrayEntity(data);
				log.log(Level.FINE,"CVMI",data);
				entity.setContentType("application/vnd.ca.intertest.dsect");
			}
			// The response is kept in the field so callers can inspect it after the call.
			xml = connect.connect(Command.passthru.toString(), map, doSignon,false,entity);
			errorLevel = xml.getErrorLevel();
			errorMessage = xml.getErrorMessage();
			if ( errorLevel!=0 ) {
				errorCount = 1;
				cvmo = new CVMO();
				cvmo.addMessage( new StatusMessage( (short)errorLevel, errorMessage ));
				return cvmo;
			}
			File file = xml.getAttachedFile();
			if ( file==null ) {
				cvmo = new CVMO();
				if ( hasCvmi ) {
					cvmo.addMessage( new StatusMessage( (short)16, "No CVMO received from server" ));
					// Also marks the stored response with status 16, so readers of xml see the
					// same failure.
					xml.setStatus(16, "No CVMO received from server");
				}
				return cvmo;
			}
			// Reads the whole attachment into a buffer sized by its length, then deletes the file
			// once it has been read.
			FileInputStream filestream = new FileInputStream(file);
			byte[] buffer = new byte[(int)file.length()];
			filestream.read(buffer);
			filestream.close();
			file.delete();
			log.log(Level.FINE,"CVMO",buffer);
			cvmo = new CVMO(ByteBuffer.wrap(buffer));
		} catch (ITException e) {
			cvmo = new CVMO();
			log.log(Level.WARNING,"",e);
			cvmo.addMessage( new StatusMessage( (short)63,HexUtil.getErrorText(e)));
		} catch (Exception e ) {
			cvmo = new CVMO();
			log.log(Level.WARNING,"",e);
			connected = false;
			cvmo.addMessage( new StatusMessage( (short)64,Messages.Connection_13+HexUtil.getErrorText(e)));
		} finally {
			// Runs on every exit, including the early returns.
			processStatusMessages( cvmi, cvmo );
			errorLevel = cvmo.getErrorLevel();
			errorMessage = cvmo.getErrorMessage();
			errorCount = cvmo.getErrorCount();
		}
		return cvmo;
	}
	
	/**
	 * subclassed version for use with fileadapter
	 * @param logon
	 * @return connected
	 */
	@Override
	public boolean connect(boolean logon) throws Exception {
		// Login runs only while not connected, and only if it was requested and not yet done. If
		// login throws, the stack trace is printed, connected stays false and false is returned.
		initStatus();
		if ( !connected ) {		// not connected yet, log in if requested
			try {
				if (logon && !loggedin) {
					login();
				}
				connected = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return connected;
	}

}
