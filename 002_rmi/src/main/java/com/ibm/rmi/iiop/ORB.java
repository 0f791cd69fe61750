package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Version;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB settings and services a Connection uses. Requests and fragments are waited for without
 * a time limit, targets are addressed by object key, GIOP goes up to 1.2, and no PMI or LSD plugin
 * is installed. Streams are written in the platform's byte order.
 */
public class ORB {
  public static final long orbLoadTime = System.currentTimeMillis();
  /**
   * The service context id of the partner version, in the vendor range 0x4942xxxx that the minor
   * codes of this ORB use.
   */
  public static final int PARTNER_VERSION_CONTEXT = 0x49420000;
  private static int instances = 0;

  public final int thisInstanceNumber;
  protected int bufferSize = 2048;
  protected boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
  private final ThreadPool threadPool = new ThreadPool();
  private final CodeSetComponentInfo codeSets = new CodeSetComponentInfo(CodeSetComponentInfo.ISO_8859_1,
      new int[] { CodeSetComponentInfo.UTF_8 }, CodeSetComponentInfo.UTF_16, new int[0]);

  public ORB() {
    Version.checkVersions();
    Version.logVersions();
    synchronized (ORB.class) {
      thisInstanceNumber = instances++;
    }
  }

  public IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor) {
    return new IIOPOutputStream(this, conn, major, minor);
  }

  public IIOPOutputStream newOutputStream(Connection conn) {
    return new IIOPOutputStream(this, conn);
  }

  public CDROutputStream newOutputStream() {
    return new CDROutputStream(littleEndian);
  }

  /**
   * This ORB's version (see PartnerVersionUtil): major, minor and extended, as shorts.
   */
  public ServiceContext getPartnerServiceCtx() {
    CDROutputStream os = newOutputStream();
    os.putEndian();
    os.write_short(PartnerVersionUtil.getORB_MAJOR());
    os.write_short(PartnerVersionUtil.getORB_MINOR());
    os.write_short((short) 0);
    return new ServiceContext(PARTNER_VERSION_CONTEXT, os.toByteArray());
  }

  /**
   * RMICustomMaxStreamFormat (17): stream format version 1.
   */
  public ServiceContext getStreamFormatVersionCtx() {
    CDROutputStream os = newOutputStream();
    os.putEndian();
    os.write_octet((byte) 1);
    return new ServiceContext(17, os.toByteArray());
  }

  public CodeSetComponentInfo getCodeSetComponentInfo() {
    return codeSets;
  }

  /**
   * This ORB serves no code base, so SendingContextRunTime contexts are not sent.
   */
  public boolean getCbSupported() {
    return false;
  }

  public org.omg.CORBA.Object getCodeBaseServant(Connection conn) {
    return null;
  }

  public boolean alwaysSendConnectionContexts() {
    return false;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getFragmentTimeout() {
    return 0;
  }

  public short getAddressingDisposition() {
    return 0;
  }

  public PMIPlugin getPMIServer() {
    return null;
  }

  public LSDPlugin getLSDPlugin() {
    return null;
  }

  public byte getMaxGIOPMinor() {
    return 2;
  }

  public ThreadPool getThreadPool() {
    return threadPool;
  }

  public long getRequestTimeout() {
    return 0;
  }

  public long getLocateRequestTimeout() {
    return 0;
  }

  /**
   * This ORB makes no object references from strings.
   */
  public org.omg.CORBA.Object string_to_object(String ior) {
    throw new NO_IMPLEMENT("string_to_object", 0, CompletionStatus.COMPLETED_NO);
  }

  /**
   * The workers that run incoming requests; they are daemon threads.
   */
  public static class ThreadPool {
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "ORB worker");
      t.setDaemon(true);
      return t;
    });

    public void startWorkerThread(WorkUnitImpl work) {
      workers.execute(work);
    }
  }
}
