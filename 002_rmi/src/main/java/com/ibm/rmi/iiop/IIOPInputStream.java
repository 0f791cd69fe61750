package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

/**
 * The stream of one incoming GIOP message, read from buf at offset. The message header is read
 * here, except for a GIOP 1.2 message with more fragments to come: of that only the request id is
 * taken now, and the reader of the message calls Message.read, which may wait for fragments.
 */
public class IIOPInputStream extends CDRInputStream {
  private final Message message;

  public IIOPInputStream(Connection conn, byte[] buf, Message message, int offset) {
    super(buf, message.isLittleEndian(), message.minor);
    this.conn = conn;
    this.message = message;
    base = offset;
    pos = offset + 12;
    end = offset + message.getSize();
    moreFragments = message.isFragmentToFollow();
    if (!moreFragments || message.type == 7 || message.preGIOP12()) {
      message.read(this);
    } else {
      message.requestId = read_ulong();
      pos = offset + 12;
    }
    fragRequestId = message.requestId;
  }

  public Message getMessage() {
    return message;
  }

  public Connection getConnection() {
    return (Connection) conn;
  }

  /**
   * True unless this stream began as a Fragment message.
   */
  public boolean isFirstFragment() {
    return message.type != 7;
  }

  /**
   * Traces the bytes of the first fragment in hex.
   */
  public void logCommTrace() {
    if (ORBRas.isTrcLogging) {
      StringBuilder s = new StringBuilder(message.getTypeName()).append(':');
      for (int i = base; i < end && i < buf.length; i++) {
        s.append(' ').append(Integer.toHexString((buf[i] & 0xff) | 0x100).substring(1));
      }
      ORBRas.orbTrcLogger.trace(8208L, this, "logCommTrace:%C%", s.toString());
    }
  }
}
