package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * The TCP socket under a connection.
 */
public class TransportConnection {
  private final Socket socket;

  public TransportConnection(Socket socket) {
    this.socket = socket;
  }

  public int getLocalPort() {
    return socket.getLocalPort();
  }

  public String getLocalHostName() {
    return socket.getLocalAddress().getHostName();
  }

  public String getRemoteHost() {
    return socket.getInetAddress().getHostAddress();
  }

  public int getRemotePort() {
    return socket.getPort();
  }

  /**
   * Closes the socket; the reader then sees the end of its stream.
   */
  public void removeConnection() {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  public boolean isRemoved() {
    return socket.isClosed();
  }

  public String getConnectionParameterString() {
    return "local=" + socket.getLocalSocketAddress() + " remote=" + socket.getRemoteSocketAddress();
  }

  /**
   * Nothing to prepare on a plain socket.
   */
  public void preWrite(boolean expectReply) {
  }

  public void preReply() {
  }

  public Object getConnectionData() {
    return socket;
  }

  public String toString() {
    return "TransportConnection[" + getConnectionParameterString() + "]";
  }
}
