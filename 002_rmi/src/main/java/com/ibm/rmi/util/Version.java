package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Version information for the ORB. The BUILD string gives the build
 * level with a date stamp.
 *
 * The core code version value is obtained programatically from
 * PartnerVersionUtil.
 */
public class Version
{
  /**
   * The name of the project.
   */
  public static final String PROJECT_NAME = "IBM Java ORB";

  public static final String BUILD = "orb142-20050208";
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

  /**
   *  The internal representation of the core ORB version
   */
  public static final String PARTNER_VERSION =
    Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();

  /**
   * PARTNER_VERSION must stay declared above this line; static fields initialize in textual order,
   * so otherwise "null" would be concatenated. Major 20 and minor 2 give "14:2".
   */
  public static final String MAIN = FULL + " version " + PARTNER_VERSION;
  private static final String thisClassName =
    "com.ibm.rmi.util.Version";

  public static String asString()
  {
    return FULL ;
  }

  public static String getBuildLevel()
  {
    return ( BUILD );
  }

  public static short getVersionMajor()
  {
    return ( PartnerVersionUtil.getORB_MAJOR() );
  }

  public static short getVersionMinor()
  {
    return ( PartnerVersionUtil.getORB_MINOR() );
  }

  private static String getBaseversion() {
    // Runs privileged so the property read works under a security manager even when callers lack
    // permission.
    String v = (String) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return System.getProperty("java.version");
      }
    });
    // Cuts the version at its second dot, so "1.4.2_05" gives "1.4". A value with fewer than two
    // dots makes the end index -1 and throws StringIndexOutOfBoundsException.
    return v.substring(0, v.indexOf('.', v.indexOf('.') + 1));
  }

  private static String fullversion = null;

  private static String getFullversion() {
    return (String) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return System.getProperty("java.fullversion");
      }
    });
  }

  public static void logVersions() {
    if (ORBRas.isTrcLogging) {
      // The full version is read only when trace logging is enabled, then kept for later calls.
      if (fullversion == null) {
        fullversion = getFullversion();
      }
      ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:111",FULL);
      ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:115",fullversion);
    }
  }

  public static void checkVersions() {
    String excMsg = "";
    String baseVersion = getBaseversion();

    short major,minor;

    major = getVersionMajor();
    minor = getVersionMinor();

    // This parse and getBaseversion sit outside the try, so their exceptions are not wrapped in
    // INITIALIZE.
    double version = Double.valueOf(baseVersion).doubleValue();
    try {
      if (!PartnerVersionUtil.isORB14OrGreater(major,minor) &&
           version >= 1.4) {
        excMsg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
        // Minimal error reporting so the message always makes
        // it to the standard error stream
        System.err.println(excMsg);
        throw new Exception(excMsg);
      }
      if (PartnerVersionUtil.isORB14OrGreater(major,minor) &&
           version < 1.4) {
        excMsg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        // Minimal error reporting so the message always makes
        // it to the standard error stream
        System.err.println(excMsg);
        throw new Exception(excMsg);
      }
    } catch (Exception e) {
      ORBRas.orbTrcLogger.exception(4104L,thisClassName,"checkVersions:150",e);
      throw new org.omg.CORBA.INITIALIZE(e.toString(),1229124869,org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
  }

  /**
   * Prints the version string.
   */
  public static void main(String[] args)
  {
    System.out.println(Version.MAIN);
  }

}
