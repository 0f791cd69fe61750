package com.ibm.CORBA.iiop;

/**
 * Tells a server to send a client to another location for an object key; null keeps the request here.
 */
public interface LSDPlugin {
  IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
