package com.ibm.CORBA.iiop;

/**
 * An LSDPlugin that is given the object key object rather than its bytes.
 */
public interface LSDPlugin_02 extends LSDPlugin {
  IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
