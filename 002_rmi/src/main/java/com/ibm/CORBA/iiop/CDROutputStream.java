package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;

/**
 * A CDR encoder. Each primitive is aligned on its own size, counted from the start of the
 * buffer (the start of the GIOP message or of the encapsulation), and written in the stream's
 * byte order. Chars are ISO 8859-1; wchars are UTF-16, in the GIOP 1.2 form when giopMinor is 2.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
  protected byte[] buf = new byte[256];
  protected int index = 0;
  protected boolean littleEndian;
  protected byte giopMinor = 2;

  public CDROutputStream(boolean littleEndian) {
    this.littleEndian = littleEndian;
  }

  /**
   * Pads to the alignment and makes room for n more bytes.
   */
  protected void reserve(int align, int n) {
    int start = (index + align - 1) / align * align;
    if (start + n > buf.length) {
      buf = Arrays.copyOf(buf, Math.max(2 * buf.length, start + n));
    }
    while (index < start) {
      buf[index++] = 0;
    }
  }

  private void put(long v, int n) {
    reserve(n, n);
    for (int k = 0; k < n; k++) {
      buf[index + (littleEndian ? k : n - 1 - k)] = (byte) (v >>> (8 * k));
    }
    index += n;
  }

  /**
   * Writes the byte order octet that starts an encapsulation.
   */
  public void putEndian() {
    write_boolean(littleEndian);
  }

  /**
   * A sequence of octets: its length, then the octets.
   */
  public void writeOctets(byte[] b) {
    write_ulong(b.length);
    write_octet_array(b, 0, b.length);
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(buf, index);
  }

  /**
   * Drops the buffer; the stream is not used after this.
   */
  public void releaseBuffer() {
    buf = null;
    index = 0;
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(buf, 0, index);
  }

  public void close() throws IOException {
    releaseBuffer();
  }

  public org.omg.CORBA.portable.InputStream create_input_stream() {
    return new CDRInputStream(toByteArray(), littleEndian, giopMinor);
  }

  public void write_boolean(boolean v) {
    write_octet((byte) (v ? 1 : 0));
  }

  public void write_char(char v) {
    if (v > 0xff) {
      throw new DATA_CONVERSION("char " + (int) v + " is not ISO 8859-1", 0, CompletionStatus.COMPLETED_NO);
    }
    write_octet((byte) v);
  }

  public void write_wchar(char v) {
    if (giopMinor >= 2) {
      write_octet((byte) 2);
      write_octet((byte) (v >> 8));
      write_octet((byte) v);
    } else {
      put(v, 2);
    }
  }

  public void write_octet(byte v) {
    reserve(1, 1);
    buf[index++] = v;
  }

  public void write_short(short v) {
    put(v, 2);
  }

  public void write_ushort(short v) {
    put(v, 2);
  }

  public void write_long(int v) {
    put(v, 4);
  }

  public void write_ulong(int v) {
    put(v, 4);
  }

  public void write_longlong(long v) {
    put(v, 8);
  }

  public void write_ulonglong(long v) {
    put(v, 8);
  }

  public void write_float(float v) {
    put(Float.floatToIntBits(v), 4);
  }

  public void write_double(double v) {
    put(Double.doubleToLongBits(v), 8);
  }

  /**
   * Length including the terminating null, then the chars.
   */
  public void write_string(String v) {
    write_ulong(v.length() + 1);
    for (int i = 0; i < v.length(); i++) {
      write_char(v.charAt(i));
    }
    write_octet((byte) 0);
  }

  /**
   * GIOP 1.2: length in octets, then big-endian UTF-16 with no terminator. Before 1.2: length in
   * wchars including the terminating null, each a ushort.
   */
  public void write_wstring(String v) {
    if (giopMinor >= 2) {
      writeOctets(v.getBytes(StandardCharsets.UTF_16BE));
    } else {
      write_ulong(v.length() + 1);
      for (int i = 0; i < v.length(); i++) {
        put(v.charAt(i), 2);
      }
      put(0, 2);
    }
  }

  public void write_boolean_array(boolean[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_boolean(v[i]);
  }

  public void write_char_array(char[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_char(v[i]);
  }

  public void write_wchar_array(char[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_wchar(v[i]);
  }

  public void write_octet_array(byte[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_octet(v[i]);
  }

  public void write_short_array(short[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_short(v[i]);
  }

  public void write_ushort_array(short[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_ushort(v[i]);
  }

  public void write_long_array(int[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_long(v[i]);
  }

  public void write_ulong_array(int[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_ulong(v[i]);
  }

  public void write_longlong_array(long[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_longlong(v[i]);
  }

  public void write_ulonglong_array(long[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_ulonglong(v[i]);
  }

  public void write_float_array(float[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_float(v[i]);
  }

  public void write_double_array(double[] v, int off, int len) {
    for (int i = off; i < off + len; i++) write_double(v[i]);
  }

  /**
   * Only the nil reference is written (an empty type id and no profiles): this ORB makes no
   * object references of its own.
   */
  public void write_Object(org.omg.CORBA.Object obj) {
    if (obj != null) {
      throw new BAD_PARAM("not an object reference of this ORB", 0, CompletionStatus.COMPLETED_NO);
    }
    write_string("");
    write_ulong(0);
  }

  public void write_TypeCode(TypeCode tc) {
    throw new NO_IMPLEMENT("TypeCode", 0, CompletionStatus.COMPLETED_NO);
  }

  public void write_any(Any any) {
    throw new NO_IMPLEMENT("any", 0, CompletionStatus.COMPLETED_NO);
  }
}
