package com.ca.intertest.tools;

/**
 * Marks a conditional breakpoint request.
 */
public interface IConditionalBreakpointMessage {
}
