package com.ibm.rmi.iiop;

/**
 * A GIOP message: the 12-byte header (magic "GIOP", version, flags, type, body size) and, in
 * subclasses, the message header that follows it. This class itself serves CancelRequest,
 * CloseConnection, Fragment and unknown types. Flag bit 0 is the byte order (1 = little endian),
 * bit 1 (GIOP 1.1 on) says more fragments follow.
 */
public class Message {
  private static final String[] TYPE_NAMES = { "Request", "Reply", "CancelRequest", "LocateRequest",
      "LocateReply", "CloseConnection", "MessageError", "Fragment" };

  byte major;
  byte minor;
  int type;
  int flags;
  int size;
  int requestId;
  private boolean headerRead;

  public Message(byte major, byte minor) {
    this.major = major;
    this.minor = minor;
  }

  /**
   * Reads the 12-byte header at off. Only the header needs to be in buf.
   */
  public static Message createMessage(byte[] buf, int off) throws GIOPVersionException {
    if (buf[off] != 'G' || buf[off + 1] != 'I' || buf[off + 2] != 'O' || buf[off + 3] != 'P') {
      throw new GIOPVersionException("not a GIOP message");
    }
    byte major = buf[off + 4];
    byte minor = buf[off + 5];
    if (major != 1) {
      throw new GIOPVersionException(major + "." + minor);
    }
    Message m;
    switch (buf[off + 7]) {
    case 0: m = new RequestMessage(major, minor); break;
    case 1: m = new ReplyMessage(null, 0, 0, major, minor); break;
    case 3: m = new LocateRequestMessage(major, minor); break;
    case 4: m = new LocateReplyMessage(0, 0, major, minor); break;
    case 6: m = new MessageErrorMessage(major, minor); break;
    default: m = new Message(major, minor);
    }
    m.type = buf[off + 7];
    m.flags = buf[off + 6] & (minor == 0 ? 1 : 3);
    for (int k = 0; k < 4; k++) {
      m.size |= (buf[off + 8 + k] & 0xff) << (8 * (m.isLittleEndian() ? k : 3 - k));
    }
    return m;
  }

  public byte getGIOPMajor() {
    return major;
  }

  public byte getGIOPMinor() {
    return minor;
  }

  /**
   * The whole message size, header included.
   */
  public int getSize() {
    return size + 12;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getRequestId() {
    return requestId;
  }

  public boolean isFragmentToFollow() {
    return (flags & 2) != 0;
  }

  boolean isLittleEndian() {
    return (flags & 1) != 0;
  }

  public String getTypeName() {
    return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "type " + type;
  }

  public boolean preGIOP12() {
    return major == 1 && minor < 2;
  }

  /**
   * Reads the message header from the stream, once. The stream reads it on creation unless more
   * fragments follow, in which case the consumer calls this.
   */
  public void read(IIOPInputStream in) {
    if (!headerRead) {
      headerRead = true;
      readHeader(in);
    }
  }

  protected void readHeader(IIOPInputStream in) {
    if (type == 2 || (type == 7 && !preGIOP12())) {
      requestId = in.read_ulong();
    }
  }

  /**
   * Writes the GIOP header and the message header.
   */
  public void write(IIOPOutputStream out) {
    out.writeGIOPHeader(major, minor, type);
    if (type == 2 || (type == 7 && !preGIOP12())) {
      out.write_ulong(requestId);
    }
  }
}
