package com.ibm.CORBA.iiop;

/**
 * A connection that knows the ORB version of its partner.
 */
public interface PartnerVersion {
}
