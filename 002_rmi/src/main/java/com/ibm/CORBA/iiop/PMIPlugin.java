package com.ibm.CORBA.iiop;

/**
 * Counts the requests a server connection runs.
 */
public interface PMIPlugin {
  void newRequest();

  void requestCompleted();
}
