package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

public class CodeBaseHelper {
  /**
   * Returns the object as a CodeBase; null stays null and any other object is BAD_PARAM.
   */
  public static CodeBase narrow(org.omg.CORBA.Object obj) {
    if (obj == null || obj instanceof CodeBase) {
      return (CodeBase) obj;
    }
    throw new BAD_PARAM("not a CodeBase", 0, CompletionStatus.COMPLETED_NO);
  }
}
