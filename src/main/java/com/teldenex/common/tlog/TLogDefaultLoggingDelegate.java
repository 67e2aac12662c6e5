/*
 * Singleton logging delegate with a private constructor, holding a tag that defaults to "unknown"
 * and a log level starting at Log.WARN.
 */
package com.teldenex.common.tlog;

import android.util.Log;

public class TLogDefaultLoggingDelegate implements LoggingDelegate {

  public static final TLogDefaultLoggingDelegate instance = new TLogDefaultLoggingDelegate();

  private String tag = "unknown";
  private int logLevel = Log.WARN;

  private TLogDefaultLoggingDelegate() {
  }


}
