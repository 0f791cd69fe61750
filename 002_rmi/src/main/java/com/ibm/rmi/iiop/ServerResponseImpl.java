package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * The reply stream of a request, in the request's GIOP version, with the header written. With
 * addContexts the connection's reply service contexts go in; a forward IOR is the body of a
 * LOCATION_FORWARD reply.
 */
public class ServerResponseImpl extends IIOPOutputStream {
  private boolean initialContexts;

  public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forward, boolean addContexts) {
    super(request.getConnection().getORB(), request.getConnection(), reply.getGIOPMajor(), reply.getGIOPMinor());
    if (addContexts) {
      reply.contexts = conn.getServiceContextReplyList();
      initialContexts = reply.contexts != null;
    }
    reply.write(this);
    setMessage(reply);
    if (forward != null) {
      forward.write(this);
    }
  }

  /**
   * True when the reply carries the connection's initial reply contexts.
   */
  public boolean replyHasInitialContexts() {
    return initialContexts;
  }
}
