package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * An incoming request or locate request, run on a worker thread of the ORB.
 */
public class WorkUnitImpl implements Runnable {
  private final RequestHandler handler;
  private final Connection conn;
  private final IIOPInputStream msg;

  public WorkUnitImpl(RequestHandler handler, Connection conn, IIOPInputStream msg) {
    this.handler = handler;
    this.conn = conn;
    this.msg = msg;
  }

  public void run() {
    conn.doWork(handler, msg);
  }
}
