package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.ORB;
import java.util.Arrays;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IOR: a type id and tagged profiles. The IIOP profile (tag 0) holds the version, host, port,
 * object key and, from IIOP 1.1, tagged components such as the code sets (tag 1).
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
  private final ORB orb;
  private String typeId = "";
  private int[] tags = new int[0];
  private byte[][] profiles = new byte[0][];

  public IOR(ORB orb) {
    this.orb = orb;
  }

  /**
   * An IOR with one IIOP 1.2 profile; codeSets, when given, goes in as its component.
   */
  public IOR(ORB orb, String typeId, String host, int port, byte[] objectKey, CodeSetComponentInfo codeSets) {
    this(orb);
    this.typeId = typeId;
    CDROutputStream p = new CDROutputStream(orb, false);
    p.putEndian();
    p.write_octet((byte) 1);
    p.write_octet((byte) 2);
    p.write_string(host);
    p.write_ushort((short) port);
    p.write_ulong(objectKey.length);
    p.write_octet_array(objectKey, 0, objectKey.length);
    p.write_ulong(codeSets == null ? 0 : 1);
    if (codeSets != null) {
      CDROutputStream c = new CDROutputStream(orb, false);
      c.putEndian();
      codeSets.write(c);
      byte[] d = c.toByteArray();
      p.write_ulong(1); // TAG_CODE_SETS
      p.write_ulong(d.length);
      p.write_octet_array(d, 0, d.length);
    }
    tags = new int[] { 0 };
    profiles = new byte[][] { p.toByteArray() };
  }

  public void read(CDRInputStream in) {
    typeId = in.read_string();
    int n = in.read_ulong();
    tags = new int[n];
    profiles = new byte[n][];
    for (int i = 0; i < n; i++) {
      tags[i] = in.read_ulong();
      profiles[i] = new byte[in.read_ulong()];
      in.read_octet_array(profiles[i], 0, profiles[i].length);
    }
  }

  public void write(CDROutputStream out) {
    out.write_string(typeId);
    out.write_ulong(tags.length);
    for (int i = 0; i < tags.length; i++) {
      writeTagged(out, i);
    }
  }

  private void writeTagged(CDROutputStream out, int i) {
    out.write_ulong(tags[i]);
    out.write_ulong(profiles[i].length);
    out.write_octet_array(profiles[i], 0, profiles[i].length);
  }

  public boolean isNil() {
    return typeId.length() == 0 && tags.length == 0;
  }

  public boolean isBootstrap() {
    return typeId.length() == 0 && !isNil();
  }

  private int iiop() {
    for (int i = 0; i < tags.length; i++) {
      if (tags[i] == 0) {
        return i;
      }
    }
    throw new BAD_PARAM("IOR has no IIOP profile", 0, CompletionStatus.COMPLETED_NO);
  }

  public ObjectKey getObjectKey() {
    return readKey(profiles[iiop()]);
  }

  /**
   * The object key of an IIOP profile body.
   */
  public static ObjectKey readKey(byte[] profileData) {
    return new ObjectKey(readProfile(profileData, null));
  }

  /**
   * Reads an IIOP profile body up to its object key, which it returns; rest[0] is left standing at
   * the tagged components, or null for an IIOP 1.0 profile.
   */
  private static byte[] readProfile(byte[] data, CDRInputStream[] rest) {
    CDRInputStream in = CDRInputStream.encapsulation(data);
    in.read_octet();
    boolean components = in.read_octet() >= 1;
    in.read_string();
    in.read_ushort();
    byte[] key = new byte[in.read_ulong()];
    in.read_octet_array(key, 0, key.length);
    if (rest != null) {
      rest[0] = components ? in : null;
    }
    return key;
  }

  public void writeProfile(CDROutputStream out) {
    writeTagged(out, iiop());
  }

  public Object getCodeSetComponentInfo() {
    CDRInputStream[] rest = new CDRInputStream[1];
    readProfile(profiles[iiop()], rest);
    for (int n = rest[0] == null ? 0 : rest[0].read_ulong(); n > 0; n--) {
      int tag = rest[0].read_ulong();
      byte[] d = new byte[rest[0].read_ulong()];
      rest[0].read_octet_array(d, 0, d.length);
      if (tag == 1) { // TAG_CODE_SETS
        return CodeSetComponentInfo.read(CDRInputStream.encapsulation(d));
      }
    }
    return null;
  }

  public String stringify() {
    CDROutputStream out = new CDROutputStream(orb, false);
    out.putEndian();
    write(out);
    StringBuilder s = new StringBuilder("IOR:");
    for (byte b : out.toByteArray()) {
      s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    }
    return s.toString();
  }

  public boolean equals(Object o) {
    return o instanceof IOR && ((IOR) o).stringify().equals(stringify());
  }

  public int hashCode() {
    return Arrays.hashCode(profiles.length > 0 ? profiles[0] : new byte[0]) ^ typeId.hashCode();
  }
}
