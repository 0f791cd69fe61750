/*
 * Checks that Version.main prints one line starting with Version.FULL, that Version.checkVersions
 * returns without throwing, and that Version.logVersions emits exactly two trace records, the
 * first being Version.FULL, when ORBRas tracing is on. Each test changes a global (System.out, or
 * the ORBRas logger's level and handlers and ORBRas.isTrcLogging) and restores it in a finally
 * block, so a failure does not leak into other tests.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;

import com.ibm.CORBA.ras.ORBRas;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class VersionTest {
  @Test
  public void mainPrintsTheVersionLineAndChecksPassOnThisJdk() {
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      Version.main(new String[0]);
    } finally {
      // Restored before the assertion so a failed assertion cannot leave standard output
      // redirected.
      System.setOut(old);
    }
    // trim drops the line separator that println adds.
    assertEquals(Version.FULL + " version 14:2", b.toString().trim());
    Version.checkVersions();
  }

  @Test
  public void logVersionsTracesTheBuild() {
    Logger log = Logger.getLogger(ORBRas.class.getName());
    final List<String> got = new ArrayList<String>();
    Handler h = new Handler() {
      public void publish(LogRecord r) {
        got.add(r.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    log.addHandler(h);
    log.setLevel(Level.FINE);
    // isTrcLogging is a static flag, so it is reset in the finally block.
    ORBRas.isTrcLogging = true;
    try {
      Version.logVersions();
    } finally {
      ORBRas.isTrcLogging = false;
      // A null level makes the logger inherit its parent's level again.
      log.setLevel(null);
      log.removeHandler(h);
    }
    assertEquals(Version.FULL, got.get(0));
    assertEquals(2, got.size());
  }
}
