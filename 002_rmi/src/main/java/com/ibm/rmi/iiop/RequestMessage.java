package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

/**
 * Request header. Before GIOP 1.2: service contexts, request id, response_expected, (1.1) three
 * reserved octets, object key, operation and requesting principal. From 1.2: request id,
 * response flags, three reserved octets, target address, operation and service contexts, with
 * the body on an 8-byte boundary. This ORB addresses by key; all three target forms are read.
 */
public class RequestMessage extends Message {
  private ServiceContext[] contexts;
  private byte responseFlags;
  private short disposition;
  private ObjectKey key;
  private String operation;
  private com.ibm.CORBA.iiop.ORB orb;

  RequestMessage(byte major, byte minor) {
    super(major, minor);
    type = 0;
  }

  public RequestMessage(ServiceContext[] contexts, int requestId, boolean responseExpected, ObjectKey key,
      String operation, byte major, byte minor) {
    this(major, minor);
    this.contexts = contexts;
    this.requestId = requestId;
    this.responseFlags = (byte) (responseExpected ? 3 : 0);
    this.key = key;
    this.operation = operation;
  }

  public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
    this.orb = orb;
  }

  public ServiceContext[] getServiceContexts() {
    return contexts;
  }

  public String getOperation() {
    return operation;
  }

  public boolean isResponseExpected() {
    return responseFlags != 0;
  }

  public ObjectKey getObjectKeyObject() {
    return key;
  }

  /**
   * True when the client addressed the target in a form below the one this ORB asks for.
   */
  public boolean needsReAddressing() {
    return needsReAddressing(orb, disposition, this);
  }

  static boolean needsReAddressing(ORB orb, short disposition, Message m) {
    return orb != null && !m.preGIOP12() && disposition < orb.getAddressingDisposition();
  }

  protected void readHeader(IIOPInputStream in) {
    if (preGIOP12()) {
      contexts = ServiceContext.readList(in);
      requestId = in.read_ulong();
      responseFlags = (byte) (in.read_boolean() ? 3 : 0);
      if (minor == 1) {
        in.read_octet_array(new byte[3], 0, 3);
      }
      key = new ObjectKey(in.readOctets());
      operation = in.read_string();
      in.readOctets(); // requesting principal
    } else {
      requestId = in.read_ulong();
      responseFlags = in.read_octet();
      in.read_octet_array(new byte[3], 0, 3);
      disposition = in.read_short();
      key = readTarget(in, disposition);
      operation = in.read_string();
      contexts = ServiceContext.readList(in);
      in.alignBody();
    }
  }

  public void write(IIOPOutputStream out) {
    out.writeGIOPHeader(major, minor, type);
    if (preGIOP12()) {
      ServiceContext.writeList(out, contexts);
      out.write_ulong(requestId);
      out.write_boolean(responseFlags != 0);
      if (minor == 1) {
        out.write_octet_array(new byte[3], 0, 3);
      }
      out.writeOctets(key.getBytes());
      out.write_string(operation);
      out.writeOctets(new byte[0]);
    } else {
      out.write_ulong(requestId);
      out.write_octet(responseFlags);
      out.write_octet_array(new byte[3], 0, 3);
      out.write_short((short) 0); // KeyAddr
      out.writeOctets(key.getBytes());
      out.write_string(operation);
      ServiceContext.writeList(out, contexts);
      out.alignBody();
    }
  }

  /**
   * The object key of a GIOP 1.2 TargetAddress: 0 KeyAddr, 1 ProfileAddr (an IIOP profile),
   * 2 ReferenceAddr (a profile index and an IOR).
   */
  static ObjectKey readTarget(CDRInputStream in, short disposition) {
    if (disposition == 0) {
      return new ObjectKey(in.readOctets());
    } else if (disposition == 1) {
      in.read_ulong();
      return com.ibm.rmi.IOR.readKey(in.readOctets());
    }
    in.read_ulong();
    com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(null);
    ior.read(in);
    return ior.getObjectKey();
  }
}
