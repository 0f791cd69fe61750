package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A caller waiting for its reply: the reader hands it the reply stream or an exception.
 */
public class OutCallDesc {
  private IIOPInputStream stream;
  private SystemException exception;
  private boolean received;

  public synchronized boolean alreadyReceived() {
    return received;
  }

  public synchronized void setReceived() {
    received = true;
  }

  public synchronized void complete(IIOPInputStream reply) {
    stream = reply;
    notifyAll();
  }

  public synchronized void exception(SystemException ex) {
    exception = ex;
    notifyAll();
  }

  public synchronized IIOPInputStream getStream() {
    return stream;
  }

  public synchronized SystemException getException() {
    return exception;
  }

  public synchronized void waitForResponse() throws InterruptedException {
    while (stream == null && exception == null) {
      wait();
    }
  }

  /**
   * Waits at most ms; returns at once if the reply or exception is already here.
   */
  public synchronized void waitForResponse(long ms) throws InterruptedException {
    if (stream == null && exception == null) {
      wait(ms);
    }
  }
}
