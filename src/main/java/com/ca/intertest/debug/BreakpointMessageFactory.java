package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.ITException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Translates between breakpoint markers and the host's breakpoint requests.
 */
public final class BreakpointMessageFactory {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	private static final String RBP = "com.ca.intertest.breakpoint.rbp"; //$NON-NLS-1$
	private static final String WATCH = "com.ca.intertest.breakpoint.watch"; //$NON-NLS-1$
	private static final String UNCONDITIONAL = "com.ca.intertest.breakpoint.unconditional"; //$NON-NLS-1$
	private static final String CONDITIONAL = "com.ca.intertest.breakpoint.conditional"; //$NON-NLS-1$
	private static final String MONITOR = "com.ca.intertest.monitor"; //$NON-NLS-1$

	/**
	 * Marker attributes the host needs besides those with a field of their own (sub_type,
	 * stmtNumber, label, stop_after, BREAKPOINT_ENABLED, CICS); all other attributes (source text,
	 * line, hover text, ...) only serve the workbench.
	 */
	private static final List<String> HOST_ATTRIBUTES = Arrays.asList("left_variable", "left_value_len", //$NON-NLS-1$ //$NON-NLS-2$
			"left_type", "operator", "right_variable", "global", "all_sections", "skip_count", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"drop_monitoring"); //$NON-NLS-1$

	private BreakpointMessageFactory() {
	}

	/**
	 * Builds the request that sets the marker's breakpoint on the host, or that removes it when the
	 * marker is disabled. A request breakpoint is always a RequestBreakpointMessage, which carries
	 * the enabled flag itself. The marker rides on the message so the reply can be matched to it.
	 */
	public static BreakpointMessage[] getInstance(BreakpointMarker marker) throws Exception {
		String type = marker.getType();
		BreakpointMessage message;
		// Request breakpoints are tested before the enabled flag, so a disabled one is never
		// turned into an unset.
		if (RBP.equals(type)) {
			RequestBreakpointMessage request = new RequestBreakpointMessage(marker.getMarker());
			// A breakpoint the host already knows keeps its id, so that it can be switched off.
			if (marker.getBreakpointID() != 0) {
				request.setBreakpointID(marker.getBreakpointID());
			}
			message = request;
		} else if (!marker.getAttribute("BREAKPOINT_ENABLED", false)) { //$NON-NLS-1$
			message = new UnsetBreakpointMessage(marker);
		} else if (UNCONDITIONAL.equals(type)) {
			message = new UnconditionalBreakpointMessage(marker);
		} else if (CONDITIONAL.equals(type)) {
			message = new ConditionalBreakpointMessage(marker);
		} else if (WATCH.equals(type)) {
			message = new VariableBreakpointMessage(marker);
		} else if (MONITOR.equals(type)) {
			message = new MonitorOptionsMessage(marker);
		} else {
			throw new ITException(String.format("No breakpoint request for marker type %s", type)); //$NON-NLS-1$
		}
		message.setObject(marker);
		return new BreakpointMessage[] { message };
	}

	/**
	 * Builds the request that removes the marker's breakpoint from the host; none when the host
	 * never assigned it an id.
	 */
	public static BreakpointMessage[] getUnsetBPMessage(BreakpointMarker marker) throws Exception {
		// An empty array, not null, so callers can loop over the result directly.
		if (marker.getBreakpointID() == 0) {
			return new BreakpointMessage[0];
		}
		BreakpointMessage message;
		if (RBP.equals(marker.getType())) {
			RequestBreakpointMessage request = new RequestBreakpointMessage(marker.getMarker());
			request.setBreakpointID(marker.getBreakpointID());
			// A request breakpoint is switched off by sending it disabled with its id.
			request.setEnabled(false);
			message = request;
		} else {
			message = new UnsetBreakpointMessage(marker);
		}
		message.setObject(marker);
		return new BreakpointMessage[] { message };
	}

	/**
	 * Copies the attributes of a marker into a message.
	 */
	public static void setAttributes(BreakpointMessage message, IMarker marker) throws CoreException {
		setAttributes(message, marker.getAttributes());
	}

	/**
	 * Copies breakpoint attributes (of a marker or a wizard) into a message: sub_type is the
	 * submessage, stmtNumber the statement, label the paragraph; the program is left as it is.
	 */
	public static void setAttributes(BreakpointMessage message, Map<String, Object> attributes) {
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			String name = attribute.getKey();
			Object value = attribute.getValue();
			// A null value leaves the message's field as it is.
			if (value == null) {
				continue;
			}
			switch (name) {
			case "sub_type": //$NON-NLS-1$
				// An ITException from the submessage is logged and the remaining attributes are
				// still copied.
				try {
					message.setSubmessageID(toInt(value));
				} catch (ITException e) {
					Logger.loggit(e);
				}
				break;
			case "stmtNumber": //$NON-NLS-1$
				message.setStatement(toInt(value));
				break;
			case "label": //$NON-NLS-1$
				message.setParagraph(value.toString());
				break;
			case "stop_after": //$NON-NLS-1$
				// A Boolean TRUE or the text "true" in any case gives true; anything else gives
				// false.
				message.setStopAfter(Boolean.parseBoolean(value.toString()));
				break;
			case "BREAKPOINT_ENABLED": //$NON-NLS-1$
				message.setEnabled(Boolean.parseBoolean(value.toString()));
				break;
			case "CICS": //$NON-NLS-1$
				// Only conditional breakpoints take the CICS flag; for the others it is dropped.
				if (message instanceof com.ca.intertest.tools.ConditionalBreakpointMessage) {
					((com.ca.intertest.tools.ConditionalBreakpointMessage) message).setIsCICS(value);
				}
				break;
			default:
				// Anything outside HOST_ATTRIBUTES stays in the workbench and is not sent.
				if (HOST_ATTRIBUTES.contains(name)) {
					message.setAttribute(name, value);
				}
				break;
			}
		}
	}

	/**
	 * Creates the marker of a breakpoint built by a wizard on the file. The marker type follows
	 * the message; attribute values a marker cannot hold (e.g. a Byte) are stored as Integer or
	 * String.
	 */
	public static IMarker buildMarker(Map<String, Object> attributes, BreakpointMessage message, debugFile file)
			throws CoreException, ITException {
		String type;
		if (message instanceof com.ca.intertest.tools.UnconditionalBreakpointMessage) {
			type = UNCONDITIONAL;
		} else if (message instanceof com.ca.intertest.tools.ConditionalBreakpointMessage) {
			type = CONDITIONAL;
		} else if (message instanceof com.ca.intertest.tools.VariableBreakpointMessage) {
			type = WATCH;
		} else if (message instanceof com.ca.intertest.tools.RequestBreakpointMessage) {
			type = RBP;
		} else {
			throw new ITException(String.format("No breakpoint marker for %s", message.getClass().getName())); //$NON-NLS-1$
		}
		Map<String, Object> values = new HashMap<String, Object>(attributes.size());
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			Object value = attribute.getValue();
			// Example: a Byte 5 becomes Integer 5, and a Double 2.7 becomes 2, as intValue()
			// truncates.
			if (value instanceof Number && !(value instanceof Integer)) {
				value = Integer.valueOf(((Number) value).intValue());
			} else if (value != null && !(value instanceof String || value instanceof Integer || value instanceof Boolean)) {
				value = value.toString();
			}
			values.put(attribute.getKey(), value);
		}
		// The marker is created on the listing, so that file's MarkerListener reports it as added.
		return file.getResource().createMarker(type, values);
	}

	private static int toInt(Object value) {
		// Text is trimmed first, so " 12 " gives 12; text that is not a number throws
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}
}
