package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;
import org.omg.CORBA.SystemException;

/**
 * Reply header: before GIOP 1.2 the service contexts, request id and status; from 1.2 the
 * request id, status and service contexts, with the body on an 8-byte boundary. Status 0
 * NO_EXCEPTION, 1 USER_EXCEPTION, 2 SYSTEM_EXCEPTION, 3 LOCATION_FORWARD, 4 LOCATION_FORWARD_PERM,
 * 5 NEEDS_ADDRESSING_MODE. The body of a system exception reply is read with the header.
 */
public class ReplyMessage extends Message {
  ServiceContext[] contexts;
  private int status;
  private SystemException systemException;
  private String exceptionId;

  public ReplyMessage(ServiceContext[] contexts, int requestId, int status, byte major, byte minor) {
    super(major, minor);
    type = 1;
    this.contexts = contexts;
    this.requestId = requestId;
    this.status = status;
  }

  public int getReplyStatus() {
    return status;
  }

  public SystemException getSystemException() {
    return systemException;
  }

  /**
   * The repository id of a user exception, left in the stream for the caller to read again.
   */
  public String getExceptionId() {
    return exceptionId;
  }

  protected void readHeader(IIOPInputStream in) {
    if (preGIOP12()) {
      contexts = ServiceContext.readList(in);
      requestId = in.read_ulong();
      status = in.read_ulong();
    } else {
      requestId = in.read_ulong();
      status = in.read_ulong();
      contexts = ServiceContext.readList(in);
      in.alignBody();
    }
    if (status == 2) {
      systemException = Utility.readSystemException(in);
    } else if (status == 1) {
      int p = in.pos;
      exceptionId = in.read_string();
      in.pos = p;
    }
  }

  public void write(IIOPOutputStream out) {
    out.writeGIOPHeader(major, minor, type);
    if (preGIOP12()) {
      ServiceContext.writeList(out, contexts);
      out.write_ulong(requestId);
      out.write_ulong(status);
    } else {
      out.write_ulong(requestId);
      out.write_ulong(status);
      ServiceContext.writeList(out, contexts);
      out.alignBody();
    }
  }
}
