package com.ibm.rmi.iiop;

/**
 * A reply as its caller reads it: the reply header, then the results.
 */
public class ClientResponseImpl extends IIOPInputStream {
  public ClientResponseImpl(Connection conn, byte[] buf, ReplyMessage message, int offset) {
    super(conn, buf, message, offset);
  }
}
