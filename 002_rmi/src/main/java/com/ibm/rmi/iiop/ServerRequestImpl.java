package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;
import org.omg.CORBA.SystemException;

/**
 * A request as the server reads it, and the maker of its reply streams.
 */
public class ServerRequestImpl extends IIOPInputStream {
  public ServerRequestImpl(Connection conn, byte[] buf, RequestMessage message, int offset) {
    super(conn, buf, message, offset);
  }

  private RequestMessage request() {
    return (RequestMessage) getMessage();
  }

  public boolean isOneWay() {
    return !request().isResponseExpected();
  }

  /**
   * Takes what the connection keeps from the request's service contexts: the partner version,
   * the stream format version (17) and the code sets (1).
   */
  public void runInterceptors() {
    ServiceContext[] list = request().getServiceContexts();
    Connection c = getConnection();
    for (int i = 0; list != null && i < list.length; i++) {
      CDRInputStream in = CDRInputStream.encapsulation(list[i].data);
      if (list[i].id == ORB.PARTNER_VERSION_CONTEXT) {
        c.setPartnerVersion(in.read_short(), in.read_short(), in.read_short());
      } else if (list[i].id == 17) {
        c.setStreamFormatVersion(in.read_octet());
      } else if (list[i].id == 1) {
        c.setCodeSets(in.read_ulong(), in.read_ulong());
      }
    }
  }

  private ServerResponseImpl response(int status) {
    Message m = getMessage();
    return new ServerResponseImpl(this, new ReplyMessage(null, m.requestId, status, m.major, m.minor), null, true);
  }

  /**
   * A NO_EXCEPTION reply, ready for the results.
   */
  public ServerResponseImpl createResponse() {
    return response(0);
  }

  public ServerResponseImpl createNeedsAddressingMode(short disposition) {
    ServerResponseImpl out = response(5);
    out.write_short(disposition);
    return out;
  }

  public ServerResponseImpl createSystemExceptionResponse(SystemException ex) {
    ServerResponseImpl out = response(2);
    Utility.writeSystemException(ex, out);
    return out;
  }

  /**
   * The same reply, built for a request whose reply is never sent.
   */
  public ServerResponseImpl createDummyExceptionResponse(SystemException ex) {
    return createSystemExceptionResponse(ex);
  }
}
