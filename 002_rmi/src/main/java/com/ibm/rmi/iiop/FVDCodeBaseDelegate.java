package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The code base of a connection's partner, as named by the IOR in its SendingContextRunTime
 * service context.
 */
public class FVDCodeBaseDelegate implements CodeBase {
  private final ORB orb;
  private final IOR codeBaseIOR;

  private FVDCodeBaseDelegate(ORB orb, IOR codeBaseIOR) {
    this.orb = orb;
    this.codeBaseIOR = codeBaseIOR;
  }

  public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codeBaseIOR) {
    return new FVDCodeBaseDelegate(orb, codeBaseIOR);
  }
}
