package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ServerRequestImpl;

/**
 * Runs the requests that reach a server.
 */
public interface RequestHandler {
  /**
   * Reads the arguments from the request and returns the reply stream (see
   * ServerRequestImpl.createResponse). The reply of a oneway request is not sent.
   */
  IIOPOutputStream process(ServerRequestImpl request) throws Throwable;

  /**
   * Null when the object is here, else the IOR the client is forwarded to.
   */
  IOR locate(ObjectKey key) throws Exception;
}
