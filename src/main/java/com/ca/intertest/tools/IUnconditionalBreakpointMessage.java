package com.ca.intertest.tools;

/**
 * Marks a unconditional breakpoint request.
 */
public interface IUnconditionalBreakpointMessage {
}
