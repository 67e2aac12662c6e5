package com.teldenex.common.tlog;

/**
 * A sink for TLog's output.
 */
public interface LoggingDelegate {
}
