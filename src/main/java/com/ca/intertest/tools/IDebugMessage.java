package com.ca.intertest.tools;

/**
 * Marks a message built from a debug session.
 */
public interface IDebugMessage {
}
