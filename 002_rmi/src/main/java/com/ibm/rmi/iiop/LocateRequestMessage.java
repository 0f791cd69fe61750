/*
 * Carries a LocateRequest in both directions. The public constructor takes the key from the target
 * IOR so the message can be written, while the package constructor makes an empty message that
 * readHeader fills from the stream. needsReAddressing passes the disposition and orb to
 * RequestMessage, and orb stays null until setOrb is called.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * LocateRequest header: request id, then the object key (before GIOP 1.2) or a target address in
 * the form the disposition names (from 1.2).
 */
public class LocateRequestMessage extends Message {
  private IOR target;
  private short disposition;
  private ObjectKey key;
  private com.ibm.CORBA.iiop.ORB orb;

  LocateRequestMessage(byte major, byte minor) {
    super(major, minor);
    type = 3;
  }

  public LocateRequestMessage(int requestId, IOR target, byte major, byte minor, short disposition) {
    this(major, minor);
    this.requestId = requestId;
    this.target = target;
    this.disposition = disposition;
    this.key = target.getObjectKey();
  }

  public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
    this.orb = orb;
  }

  public boolean needsReAddressing() {
    return RequestMessage.needsReAddressing(orb, disposition, this);
  }

  public ObjectKey getObjectKeyObject() {
    return key;
  }

  protected void readHeader(IIOPInputStream in) {
    requestId = in.read_ulong();
    if (preGIOP12()) {
      key = new ObjectKey(in.readOctets());
    } else {
      // From GIOP 1.2 the disposition comes before the target address, and
      // RequestMessage.readTarget decodes that address into the key.
      disposition = in.read_short();
      key = RequestMessage.readTarget(in, disposition);
    }
  }

  public void write(IIOPOutputStream out) {
    out.writeGIOPHeader(major, minor, type);
    out.write_ulong(requestId);
    if (preGIOP12()) {
      out.writeOctets(key.getBytes());
    } else {
      out.write_short(disposition);
      if (disposition == 0) {
        out.writeOctets(key.getBytes());
      } else if (disposition == 1) {
        target.writeProfile(out);
      } else {
        // Any disposition other than 0 or 1 writes a ulong 0 as the selected profile index,
        // followed by the full IOR with all its profiles.
        out.write_ulong(0);
        target.write(out);
      }
    }
  }
}
