package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;
import org.omg.CORBA.SystemException;

/**
 * LocateReply header: request id and status, the body on an 8-byte boundary from GIOP 1.2.
 * Status 0 UNKNOWN_OBJECT, 1 OBJECT_HERE, 2 OBJECT_FORWARD, 3 OBJECT_FORWARD_PERM,
 * 4 LOC_SYSTEM_EXCEPTION, 5 LOC_NEEDS_ADDRESSING_MODE. The bodies of 4 and 5 are read with the
 * header; the IOR of 2 and 3 stays in the stream.
 */
public class LocateReplyMessage extends Message {
  private int status;
  private SystemException systemException;
  private short disposition;

  public LocateReplyMessage(int requestId, int status, byte major, byte minor) {
    super(major, minor);
    type = 4;
    this.requestId = requestId;
    this.status = status;
  }

  public int getLocateReplyStatus() {
    return status;
  }

  public SystemException getSystemException() {
    return systemException;
  }

  public short getAddressingDisposition() {
    return disposition;
  }

  protected void readHeader(IIOPInputStream in) {
    requestId = in.read_ulong();
    status = in.read_ulong();
    if (!preGIOP12()) {
      in.alignBody();
    }
    if (status == 4) {
      systemException = Utility.readSystemException(in);
    } else if (status == 5) {
      disposition = in.read_short();
    }
  }

  public void write(IIOPOutputStream out) {
    out.writeGIOPHeader(major, minor, type);
    out.write_ulong(requestId);
    out.write_ulong(status);
    if (!preGIOP12()) {
      out.alignBody();
    }
  }
}
