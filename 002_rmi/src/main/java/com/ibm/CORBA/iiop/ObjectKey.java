package com.ibm.CORBA.iiop;

/**
 * The object key a request or locate request is addressed to.
 */
public class ObjectKey {
  private final byte[] bytes;

  public ObjectKey(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
