package com.ibm.CORBA.iiop;

/**
 * The ORB version of the partner at the other end of a connection; -1 while unknown.
 */
public interface PartnerVersion {
  void setPartnerVersion(short major, short minor, short extended);

  short getPartnerMajor();

  short getPartnerMinor();

  short getPartnerExtended();
}
