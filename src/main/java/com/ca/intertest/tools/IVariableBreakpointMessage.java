package com.ca.intertest.tools;

/**
 * Marks a variable breakpoint request.
 */
public interface IVariableBreakpointMessage {
}
