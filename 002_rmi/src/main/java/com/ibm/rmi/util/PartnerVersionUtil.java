package com.ibm.rmi.util;

/**
 * The version of this ORB as it is told to partners: major 0x14 (20) for the 1.4 level, minor 2.
 */
public class PartnerVersionUtil {
  private static final short ORB_MAJOR = 20;
  private static final short ORB_MINOR = 2;

  public static short getORB_MAJOR() {
    return ORB_MAJOR;
  }

  public static short getORB_MINOR() {
    return ORB_MINOR;
  }

  /**
   * True for an ORB at the 1.4 level (major 0x14) or later.
   */
  public static boolean isORB14OrGreater(short major, short minor) {
    return major >= 0x14;
  }

  /**
   * A partner at this ORB's version or later caches the request contexts; an unknown partner (-1)
   * does not.
   */
  public static boolean requestContextsAreCached(short major, short minor, short extended) {
    return major > ORB_MAJOR || (major == ORB_MAJOR && minor >= ORB_MINOR);
  }
}
