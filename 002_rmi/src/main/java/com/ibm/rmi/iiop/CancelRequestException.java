package com.ibm.rmi.iiop;

/**
 * Thrown to the reader of a fragmented request when the client cancelled it.
 */
public class CancelRequestException extends RuntimeException {
  public CancelRequestException() {
    super("request cancelled");
  }
}
