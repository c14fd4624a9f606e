package com.ca.intertest.common;

import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Static facade onto the plug-in's log. Packet dumps are written only while the instance
 * preference "logging" is on.
 */
public class Logger {

	/**
	 * Must equal IntertestPlugin.PLUGIN_ID, the node the "logging" preference is read from.
	 */
	private static final String PLUGIN_ID = "com.ca.intertest"; //$NON-NLS-1$
	private static final Logger logger = new Logger();

	private Logger() {
	}

	/**
	 * Every logger writes to the plug-in's log, so the name is not kept.
	 */
	public static Logger getLogger(String name) {
		return logger;
	}

	public static void loggit(Throwable e) {
		// Always logged as an error, whatever the throwable.
		log(new Status(IStatus.ERROR, PLUGIN_ID, HexUtil.getErrorText(e), e));
	}

	public static void loggit(int level, String text) {
		log(new Status(getSeverity(level), PLUGIN_ID, text));
	}

	public static void loggit(int level, String text, Throwable e) {
		log(new Status(getSeverity(level), PLUGIN_ID, text, e));
	}

	/**
	 * Maps a level to an IStatus severity. Levels are the host's return-code scale: 0 (or less) is
	 * information, up to 4 is a warning and above 4 (8, 12, 16, 32 ...) is an error. IStatus
	 * constants cannot be told apart from host levels (IStatus.ERROR is 4, IStatus.CANCEL is 8), so
	 * they are read on the same scale: IStatus.ERROR logs as a warning.
	 */
	public static int getSeverity(int level) {
		// For example, -1 and 0 give INFO, 4 gives WARNING, and 8 gives ERROR.
		if (level <= 0)
			return IStatus.INFO;
		return level <= 4 ? IStatus.WARNING : IStatus.ERROR;
	}

	/**
	 * Dumps a raw packet in hex.
	 *
	 * @param packet the bytes sent or received
	 * @param kind the packet class (CVMI or CVMO)
	 * @param where a throwable created by the caller, giving the place of the call
	 * @param connectionId the id of the connection
	 */
	public static void logPacket(byte[] packet, Class<?> kind, Throwable where, String connectionId) {
		if (isLogging())
			loggit(0, header(kind, where, connectionId) + hexDump(packet));
	}

	/**
	 * Logs an object taking part in the packet exchange, such as a DebugTalker, with its text.
	 */
	public static void logPacket(Object packet, Class<?> kind, Throwable where, String connectionId) {
		if (isLogging())
			loggit(0, header(kind, where, connectionId) + ' ' + packet);
	}

	/**
	 * Lists the decoded messages of a reply.
	 */
	public static void DisplayPacket(CVMO cvmo, Throwable where) {
		if (isLogging())
			loggit(0, describe(cvmo, cvmo.getMessages(), where));
	}

	/**
	 * Lists the messages of a request.
	 */
	public static void DisplayPacket(CVMI cvmi, Throwable where) {
		if (isLogging())
			loggit(0, describe(cvmi, cvmi.getMessages(), where));
	}

	/**
	 * @return whether the instance preference "logging" (packet logging) is on
	 */
	static boolean isLogging() {
		// Null contexts use the default lookup order: instance, configuration, then default scope,
		// where the default is false.
		return Platform.getPreferencesService().getBoolean(PLUGIN_ID, "logging", false, null); //$NON-NLS-1$
	}

	private static void log(IStatus status) {
		// ILog.of finds the log of the bundle that loaded this class.
		ILog.of(Logger.class).log(status);
	}

	private static String header(Class<?> kind, Throwable where, String connectionId) {
		// Element 0 of the caller's throwable is the line where it was created, which is the
		// calling line.
		return String.format("%s %s at %s", kind.getSimpleName(), connectionId, where.getStackTrace()[0]); //$NON-NLS-1$
	}

	private static String describe(Object packet, Iterable<DebugMessage> messages, Throwable where) {
		StringBuilder text = new StringBuilder(String.format("%s at %s", packet.getClass().getSimpleName(), where.getStackTrace()[0])); //$NON-NLS-1$
		for (DebugMessage message : messages)
			text.append(String.format("%n  %d %s", message.getMessageID(), message.getClass().getSimpleName())); //$NON-NLS-1$
		return text.toString();
	}

	/**
	 * 16 bytes a line, each line headed by its offset, e.g. "00000010  0001001A 00000000 ...".
	 */
	private static String hexDump(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// A 20-byte packet gives lines headed 00000000 and 00000010; the dump starts with a
			// line break.
			if (i % 16 == 0)
				text.append(String.format("%n%08X ", i)); //$NON-NLS-1$
			if (i % 4 == 0)
				text.append(' ');
			// Masked so that negative bytes print as two digits, e.g. -1 as FF.
			text.append(String.format("%02X", bytes[i] & 0xFF)); //$NON-NLS-1$
		}
		return text.toString();
	}
}
