package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRInputStream;

/**
 * An IOP service context: an id and its encapsulated data.
 */
public class ServiceContext {
  public final int id;
  public final byte[] data;

  public ServiceContext(int id, byte[] data) {
    this.id = id;
    this.data = data;
  }

  /**
   * Writes a ServiceContextList; null is written as an empty list.
   */
  public static void writeList(CDROutputStream out, ServiceContext[] list) {
    int n = list == null ? 0 : list.length;
    out.write_ulong(n);
    for (int i = 0; i < n; i++) {
      out.write_ulong(list[i].id);
      out.writeOctets(list[i].data);
    }
  }

  public static ServiceContext[] readList(CDRInputStream in) {
    ServiceContext[] list = new ServiceContext[in.read_ulong()];
    for (int i = 0; i < list.length; i++) {
      list[i] = new ServiceContext(in.read_ulong(), in.readOctets());
    }
    return list;
  }
}
