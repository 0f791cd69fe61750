package com.ibm.CORBA.iiop;

/**
 * A connection as the ORB's connection cache sees it.
 */
public interface ORBConnection {
}
