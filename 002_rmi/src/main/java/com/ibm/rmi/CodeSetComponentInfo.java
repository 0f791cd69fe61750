package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRInputStream;

/**
 * The code sets component of an IOR (TAG_CODE_SETS): the native char and wchar code sets and the
 * ones each can convert to. negotiate picks the transmission code sets as CORBA code set
 * negotiation does.
 */
public class CodeSetComponentInfo {
  public static final int ISO_8859_1 = 0x00010001;
  public static final int UTF_16 = 0x00010109;
  public static final int UTF_8 = 0x05010001;

  private final int charNative;
  private final int[] charConv;
  private final int wcharNative;
  private final int[] wcharConv;

  public CodeSetComponentInfo(int charNative, int[] charConv, int wcharNative, int[] wcharConv) {
    this.charNative = charNative;
    this.charConv = charConv;
    this.wcharNative = wcharNative;
    this.wcharConv = wcharConv;
  }

  public void write(CDROutputStream out) {
    out.write_ulong(charNative);
    out.write_ulong(charConv.length);
    out.write_ulong_array(charConv, 0, charConv.length);
    out.write_ulong(wcharNative);
    out.write_ulong(wcharConv.length);
    out.write_ulong_array(wcharConv, 0, wcharConv.length);
  }

  public static CodeSetComponentInfo read(CDRInputStream in) {
    int cn = in.read_ulong();
    int[] cc = new int[in.read_ulong()];
    in.read_ulong_array(cc, 0, cc.length);
    int wn = in.read_ulong();
    int[] wc = new int[in.read_ulong()];
    in.read_ulong_array(wc, 0, wc.length);
    return new CodeSetComponentInfo(cn, cc, wn, wc);
  }

  /**
   * This side is the client, server the target's code sets. Null when no char or wchar code set
   * fits both.
   */
  public CodeSetContext negotiate(CodeSetComponentInfo server) {
    int c = pick(charNative, charConv, server.charNative, server.charConv, UTF_8);
    int w = pick(wcharNative, wcharConv, server.wcharNative, server.wcharConv, UTF_16);
    return c == 0 || w == 0 ? null : new CodeSetContext(c, w);
  }

  private static int pick(int cn, int[] cc, int sn, int[] sc, int fallback) {
    if (cn == sn || has(sc, cn)) {
      return cn;
    }
    if (has(cc, sn)) {
      return sn;
    }
    for (int s : sc) {
      if (has(cc, s)) {
        return s;
      }
    }
    return (cn == fallback || has(cc, fallback)) && (sn == fallback || has(sc, fallback)) ? fallback : 0;
  }

  private static boolean has(int[] set, int cs) {
    for (int s : set) {
      if (s == cs) {
        return true;
      }
    }
    return false;
  }

  /**
   * The CodeSets service context: the transmission code sets for char and wchar.
   */
  public static class CodeSetContext {
    public int char_data;
    public int wchar_data;

    public CodeSetContext(int char_data, int wchar_data) {
      this.char_data = char_data;
      this.wchar_data = wchar_data;
    }

    public void write(CDROutputStream out) {
      out.write_ulong(char_data);
      out.write_ulong(wchar_data);
    }
  }
}
