package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRInputStream;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

public class Utility {
  private static final String PREFIX = "IDL:omg.org/CORBA/";

  /**
   * Writes the body of a system exception reply: the repository id, the minor code and the
   * completion status.
   */
  public static void writeSystemException(SystemException ex, CDROutputStream out) {
    out.write_string(PREFIX + ex.getClass().getSimpleName() + ":1.0");
    out.write_ulong(ex.minor);
    out.write_ulong(ex.completed.value());
  }

  /**
   * Reads what writeSystemException wrote. An id that names no org.omg.CORBA system exception
   * gives UNKNOWN.
   */
  public static SystemException readSystemException(CDRInputStream in) {
    String id = in.read_string();
    int minor = in.read_ulong();
    CompletionStatus cs = CompletionStatus.from_int(in.read_ulong());
    if (id.startsWith(PREFIX) && id.endsWith(":1.0")) {
      String name = SystemException.class.getPackage().getName() + "." + id.substring(PREFIX.length(), id.length() - 4);
      try {
        Class c = Class.forName(name);
        if (SystemException.class.isAssignableFrom(c)) {
          return (SystemException) c.getConstructor(String.class, int.class, CompletionStatus.class)
              .newInstance(id, minor, cs);
        }
      } catch (ReflectiveOperationException e) {
      }
    }
    return new UNKNOWN(id, minor, cs);
  }
}
