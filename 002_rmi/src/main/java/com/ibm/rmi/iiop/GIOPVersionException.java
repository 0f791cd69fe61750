package com.ibm.rmi.iiop;

/**
 * A GIOP header this ORB cannot take: no GIOP magic, or a version it does not speak. The reader
 * answers it with a MessageError.
 */
public class GIOPVersionException extends Exception {
  public GIOPVersionException(String message) {
    super(message);
  }
}
