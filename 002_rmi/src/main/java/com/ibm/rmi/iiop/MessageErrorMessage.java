package com.ibm.rmi.iiop;

/**
 * MessageError: the answer to a message whose header this side cannot take. It has no body.
 */
public class MessageErrorMessage extends Message {
  public MessageErrorMessage(byte major, byte minor) {
    super(major, minor);
    type = 6;
  }
}
