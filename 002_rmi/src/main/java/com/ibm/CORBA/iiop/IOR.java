package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
  /**
   * True for a reference made from a host and port alone, with no type id.
   */
  boolean isBootstrap();

  /**
   * The code sets of the IIOP profile, a com.ibm.rmi.CodeSetComponentInfo, or null.
   */
  Object getCodeSetComponentInfo();

  /**
   * The "IOR:" hex form.
   */
  String stringify();

  void write(CDROutputStream out);

  ObjectKey getObjectKey();

  /**
   * Writes the IIOP profile as a TaggedProfile.
   */
  void writeProfile(CDROutputStream out);
}
