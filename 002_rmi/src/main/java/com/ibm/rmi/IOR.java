package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.ORB;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IOR: a type id and tagged profiles. The IIOP profile (tag 0) holds the version, host, port,
 * object key and, from IIOP 1.1, tagged components such as the code sets (tag 1).
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
  private String typeId = "";
  private int[] tags = new int[0];
  private byte[][] profiles = new byte[0][];

  /**
   * An empty IOR, to be read; it keeps no reference to the ORB.
   */
  public IOR(ORB orb) {
  }

  /**
   * An IOR with one IIOP 1.2 profile; codeSets, when given, goes in as its component.
   */
  public IOR(String typeId, String host, int port, byte[] objectKey, CodeSetComponentInfo codeSets) {
    this.typeId = typeId;
    CDROutputStream p = new CDROutputStream(false);
    p.putEndian();
    p.write_octet((byte) 1);
    p.write_octet((byte) 2);
    p.write_string(host);
    p.write_ushort((short) port);
    p.writeOctets(objectKey);
    p.write_ulong(codeSets == null ? 0 : 1);
    if (codeSets != null) {
      CDROutputStream c = new CDROutputStream(false);
      c.putEndian();
      codeSets.write(c);
      p.write_ulong(1); // TAG_CODE_SETS
      p.writeOctets(c.toByteArray());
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
      profiles[i] = in.readOctets();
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
    out.writeOctets(profiles[i]);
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
    return new ObjectKey(atKey(profileData).readOctets());
  }

  /**
   * An IIOP profile body, read up to its object key.
   */
  private static CDRInputStream atKey(byte[] data) {
    CDRInputStream in = CDRInputStream.encapsulation(data);
    in.read_octet();
    in.read_octet();
    in.read_string();
    in.read_ushort();
    return in;
  }

  public void writeProfile(CDROutputStream out) {
    writeTagged(out, iiop());
  }

  public Object getCodeSetComponentInfo() {
    byte[] p = profiles[iiop()];
    CDRInputStream in = atKey(p);
    in.readOctets();
    // p[2] is the IIOP minor version: a 1.0 profile has no components
    for (int n = p[2] < 1 ? 0 : in.read_ulong(); n > 0; n--) {
      int tag = in.read_ulong();
      byte[] d = in.readOctets();
      if (tag == 1) { // TAG_CODE_SETS
        return CodeSetComponentInfo.read(CDRInputStream.encapsulation(d));
      }
    }
    return null;
  }

  public String stringify() {
    CDROutputStream out = new CDROutputStream(false);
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
    return stringify().hashCode();
  }
}
