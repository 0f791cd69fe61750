/*
 * Decodes CDR values from a byte array. Every read of one or more bytes goes through need, which
 * aligns against base and can swap in the next fragment's buffer; get then builds the value in the
 * current byte order. Strings and wchars depend on giopMinor: from GIOP 1.2 they are
 * length-prefixed UTF-16. An encapsulation gets its own stream whose first octet sets the byte
 * order. Object references other than nil, TypeCodes and anys are refused with NO_IMPLEMENT.
 */
package com.ibm.rmi.iiop;

import java.nio.charset.StandardCharsets;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * A CDR decoder, the reverse of CDROutputStream. Alignment counts from base, the start of the
 * message or encapsulation. When a read runs past the data of a message that has more fragments,
 * the next fragment is taken from the connection and the read goes on there.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
  protected byte[] buf;
  protected int base;
  /**
   * pos is an absolute index into buf, and end bounds the readable bytes of the current fragment,
   * which may stop short of buf.length.
   */
  protected int pos;
  protected int end;
  protected boolean littleEndian;
  protected byte giopMinor;
  /**
   * conn, fragRequestId and moreFragments stay unset here; a subclass fills them for a fragmented
   * message, and while they are unset need throws at the end of the data.
   */
  protected CDRConnection conn;
  protected int fragRequestId;
  protected boolean moreFragments;

  public CDRInputStream(byte[] data, boolean littleEndian, byte giopMinor) {
    buf = data;
    end = data.length;
    this.littleEndian = littleEndian;
    this.giopMinor = giopMinor;
  }

  /**
   * Reads an encapsulation: its first octet gives the byte order.
   */
  public static CDRInputStream encapsulation(byte[] data) {
    // For empty data the order defaults to big endian, and the read_boolean that skips the order
    // octet then throws MARSHAL.
    CDRInputStream in = new CDRInputStream(data, data.length > 0 && (data[0] & 1) != 0, (byte) 2);
    in.read_boolean();
    return in;
  }

  /**
   * Aligns and checks that n bytes are there, moving to the next fragment if they are not.
   */
  protected void need(int align, int n) {
    // Rounds up relative to base: with base 0, pos 5 and align 4, p becomes 8; with base 12, pos
    // 14 and align 8, p becomes 20.
    int p = base + (pos - base + align - 1) / align * align;
    // A value that does not fit switches to the next fragment and takes over its buffer, bounds,
    // byte order and flag. Reading resumes at that fragment's own pos with no further alignment,
    // and the loop repeats if that fragment is also too short.
    while (p + n > end) {
      if (!moreFragments || conn == null) {
        throw new MARSHAL("read beyond end of data", 1229125825, CompletionStatus.COMPLETED_MAYBE);
      }
      CDRInputStream next = conn.getNextFragment(fragRequestId, 0);
      buf = next.buf;
      base = next.base;
      end = next.end;
      littleEndian = next.littleEndian;
      moreFragments = next.moreFragments;
      p = next.pos;
    }
    pos = p;
  }

  /**
   * Skips the padding to the next 8-byte boundary, as far as the data goes.
   */
  void alignBody() {
    // Clamping to end lets a message with an empty body align without needing padding bytes that
    // are not there.
    pos = Math.min(base + (pos - base + 7) / 8 * 8, end);
  }

  private long get(int n) {
    need(n, n);
    long v = 0;
    for (int k = 0; k < n; k++) {
      // In little-endian order byte k of the value comes from offset k, otherwise from n-1-k;
      // big-endian bytes 01 02 read as a short give 0x0102.
      v |= (buf[pos + (littleEndian ? k : n - 1 - k)] & 0xffL) << (8 * k);
    }
    pos += n;
    return v;
  }

  public boolean read_boolean() {
    return read_octet() != 0;
  }

  public char read_char() {
    return (char) (read_octet() & 0xff);
  }

  public char read_wchar() {
    // From GIOP 1.2 a wchar is an octet count followed by that many UTF-16 bytes, and only the
    // first char is kept; earlier versions read two bytes in the stream's order.
    if (giopMinor >= 2) {
      byte[] b = new byte[read_octet()];
      read_octet_array(b, 0, b.length);
      return utf16(b).charAt(0);
    }
    return (char) get(2);
  }

  public byte read_octet() {
    need(1, 1);
    return buf[pos++];
  }

  public short read_short() {
    return (short) get(2);
  }

  public short read_ushort() {
    return (short) get(2);
  }

  public int read_long() {
    return (int) get(4);
  }

  public int read_ulong() {
    return (int) get(4);
  }

  public long read_longlong() {
    return get(8);
  }

  public long read_ulonglong() {
    return get(8);
  }

  public float read_float() {
    return Float.intBitsToFloat((int) get(4));
  }

  public double read_double() {
    return Double.longBitsToDouble(get(8));
  }

  public String read_string() {
    int len = read_ulong();
    // The length counts the terminating null, so "hi" arrives as 3: two one-byte chars, then a
    // zero octet that is read and dropped.
    if (len <= 0) {
      throw new MARSHAL("bad string length " + len, 0, CompletionStatus.COMPLETED_MAYBE);
    }
    char[] c = new char[len - 1];
    read_char_array(c, 0, c.length);
    read_octet();
    return new String(c);
  }

  public String read_wstring() {
    if (giopMinor >= 2) {
      return utf16(readOctets());
    }
    // Before GIOP 1.2 the length counts 2-byte units including the terminator, which is read and
    // discarded; a length of 0 gives an empty string.
    int len = read_ulong();
    char[] c = new char[Math.max(len - 1, 0)];
    for (int i = 0; i < c.length; i++) {
      c[i] = (char) get(2);
    }
    if (len > 0) {
      get(2);
    }
    return new String(c);
  }

  /**
   * UTF-16 of GIOP 1.2: big-endian unless a byte order mark says otherwise.
   */
  private static String utf16(byte[] b) {
    // A leading FF FE marks little endian and is skipped; otherwise the UTF_16 charset honours a
    // FE FF mark and defaults to big endian.
    if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
      return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
    }
    return new String(b, StandardCharsets.UTF_16);
  }

  /**
   * A sequence of octets, as CDROutputStream.writeOctets writes it.
   */
  public byte[] readOctets() {
    byte[] b = new byte[read_ulong()];
    read_octet_array(b, 0, b.length);
    return b;
  }

  public void read_boolean_array(boolean[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_boolean();
  }

  public void read_char_array(char[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_char();
  }

  public void read_wchar_array(char[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_wchar();
  }

  public void read_octet_array(byte[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_octet();
  }

  public void read_short_array(short[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_short();
  }

  public void read_ushort_array(short[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_ushort();
  }

  public void read_long_array(int[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_long();
  }

  public void read_ulong_array(int[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_ulong();
  }

  public void read_longlong_array(long[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_longlong();
  }

  public void read_ulonglong_array(long[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_ulonglong();
  }

  public void read_float_array(float[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_float();
  }

  public void read_double_array(double[] v, int off, int len) {
    for (int i = off; i < off + len; i++) v[i] = read_double();
  }

  /**
   * Only the nil reference is read (see CDROutputStream.write_Object).
   */
  public org.omg.CORBA.Object read_Object() {
    // The whole IOR is read, so the stream ends up after it even though only a nil IOR is
    // accepted.
    com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(null);
    ior.read(this);
    if (!ior.isNil()) {
      throw new NO_IMPLEMENT("object references are not made by this ORB", 0, CompletionStatus.COMPLETED_MAYBE);
    }
    return null;
  }

  public TypeCode read_TypeCode() {
    throw new NO_IMPLEMENT("TypeCode", 0, CompletionStatus.COMPLETED_MAYBE);
  }

  public Any read_any() {
    throw new NO_IMPLEMENT("any", 0, CompletionStatus.COMPLETED_MAYBE);
  }
}
