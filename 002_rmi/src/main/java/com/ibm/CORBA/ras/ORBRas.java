package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ORB trace switches. Trace goes to the java.util.logging logger named after this class;
 * isTrcLogging is true when that logger takes FINE records.
 */
public class ORBRas {
  public static final TrcLogger orbTrcLogger = new TrcLogger(Logger.getLogger(ORBRas.class.getName()));
  public static boolean isTrcLogging = orbTrcLogger.log.isLoggable(Level.FINE);

  /**
   * The trace logger. The long is the trace type, the Object is the tracing instance or its class
   * name.
   */
  public static class TrcLogger {
    final Logger log;

    TrcLogger(Logger log) {
      this.log = log;
    }

    private void put(Level level, Object obj, String method, String text, Throwable t) {
      if (log.isLoggable(level)) {
        log.logp(level, obj instanceof String ? (String) obj : obj.getClass().getName(), method, text, t);
      }
    }

    public void entry(long type, Object obj, String method) {
      put(Level.FINER, obj, method, "ENTRY", null);
    }

    public void entry(long type, Object obj, String method, String text) {
      put(Level.FINER, obj, method, "ENTRY " + text, null);
    }

    public void exit(long type, Object obj, String method) {
      put(Level.FINER, obj, method, "RETURN", null);
    }

    public void exit(long type, Object obj, String method, String text) {
      put(Level.FINER, obj, method, "RETURN " + text, null);
    }

    public void trace(long type, Object obj, String method, String text) {
      put(Level.FINE, obj, method, text, null);
    }

    public void trace(long type, Object obj, String method, String text, Throwable t) {
      put(Level.FINE, obj, method, text, t);
    }

    public void exception(long type, Object obj, String method, Throwable t) {
      put(Level.FINE, obj, method, "THROW", t);
    }
  }
}
