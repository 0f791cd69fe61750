package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The code base of a connection's partner, as named by the IOR in its SendingContextRunTime
 * service context. Nothing asks it for value descriptions, so it keeps neither the ORB nor the IOR.
 */
public class FVDCodeBaseDelegate implements CodeBase {
  public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codeBaseIOR) {
    return new FVDCodeBaseDelegate();
  }
}
