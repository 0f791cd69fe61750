package com.ibm.rmi.iiop;

/**
 * What a CDR stream needs from its connection.
 */
public interface CDRConnection {
  /**
   * Blocks until the next fragment of the message with this request id arrives.
   */
  CDRInputStream getNextFragment(int requestId, int flags);
}
