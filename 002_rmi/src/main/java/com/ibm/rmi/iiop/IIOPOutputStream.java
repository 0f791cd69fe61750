package com.ibm.rmi.iiop;

import java.io.IOException;
import java.io.OutputStream;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * The stream of one outgoing GIOP message. writeTo puts the message size into the header. From
 * GIOP 1.2, a Request, Reply, LocateRequest or LocateReply that grows past the ORB's buffer size
 * is sent in pieces: each full piece is padded to 8 bytes, marked "more fragments" and sent
 * through Connection.sendFragment, and the stream goes on as a Fragment message; the last piece
 * goes out the usual way. A piece is cut only before a value that does not fit, so the reader
 * finds each value whole in one fragment.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
  protected Connection conn;
  private Message message;
  private OutCallDesc call;
  private final int fragmentSize;
  private int firstType;
  private boolean continued;

  public IIOPOutputStream(ORB orb, Connection conn) {
    this(orb, conn, (byte) 1, (byte) 0);
  }

  /**
   * Connection passes the GIOP version; the major version is written by writeGIOPHeader, and the
   * stream keeps only the minor, which decides how wchars are written.
   */
  public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
    super(orb.littleEndian);
    this.conn = conn;
    giopMinor = minor;
    fragmentSize = Math.max(32, orb.getBufferSize() & ~7);
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  public void setCall(OutCallDesc call) {
    this.call = call;
  }

  public OutCallDesc getCall() {
    return call;
  }

  /**
   * The last piece is out; a later message on this stream starts a new series.
   */
  public void lastFragSent() {
    continued = false;
  }

  void writeGIOPHeader(byte major, byte minor, int type) {
    giopMinor = minor;
    write_octet((byte) 'G');
    write_octet((byte) 'I');
    write_octet((byte) 'O');
    write_octet((byte) 'P');
    write_octet(major);
    write_octet(minor);
    write_octet((byte) (littleEndian ? 1 : 0));
    write_octet((byte) type);
    write_ulong(0);
  }

  void alignBody() {
    reserve(8, 0);
  }

  protected void reserve(int align, int n) {
    if (message != null && conn != null && !message.preGIOP12() && (message.type == 7 || message.type < 5 && message.type != 2)) {
      int start = (index + align - 1) / align * align;
      if (start + n > Math.max(fragmentSize, (index + 7) & ~7)) {
        sendPiece();
      }
    }
    super.reserve(align, n);
  }

  private void sendPiece() {
    super.reserve(8, 0);
    buf[6] |= 2;
    if (!continued) {
      firstType = message.type;
    }
    try {
      conn.sendFragment(this, message.requestId, firstType, continued);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new COMM_FAILURE(e.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
    }
    continued = true;
    Message frag = new Message(message.major, message.minor);
    frag.type = 7;
    frag.requestId = message.requestId;
    message = null;
    index = 0;
    frag.write(this);
    message = frag;
  }

  public void writeTo(OutputStream out) throws IOException {
    int size = index - 12;
    for (int k = 0; k < 4; k++) {
      buf[8 + (littleEndian ? k : 3 - k)] = (byte) (size >>> (8 * k));
    }
    super.writeTo(out);
  }
}
