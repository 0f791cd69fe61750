package com.ibm.rmi;

/**
 * The server side of the ORB: it hands its connections the application's RequestHandler.
 */
public class ServerGIOP {
  private final RequestHandler handler;

  public ServerGIOP(RequestHandler handler) {
    this.handler = handler;
  }

  public RequestHandler getRequestHandler() {
    return handler;
  }
}
