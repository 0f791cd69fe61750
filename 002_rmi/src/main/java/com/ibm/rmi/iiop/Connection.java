/*
 * Runs one GIOP connection over a transport stream, on the client or the server side. It cuts
 * incoming bytes into GIOP messages, routes them, and writes outgoing requests, fragments and
 * replies. A reader thread calls doReaderWorkOnce over and over. That call uses createInputStream
 * to take the next message from the shared read buffer and processInput to dispatch it. Requests
 * go to worker threads that run doWork; replies wake the caller blocked in send through the
 * OutCallDesc stored in out_calls; fragments queue per request id in fragments for
 * getNextFragment. The state moves from OPENING to ESTABLISHED in setStreams and ends at CLOSED
 * through purge_calls, while checkEstablished blocks writers until the state leaves OPENING.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection {
  private final static String thisClassName = "com.ibm.rmi.iiop.Connection";
  /**
   * Cached codebase delegate; getFVDCodeBase rebuilds it whenever codeBaseServerIOR no longer
   * matches oldCodeBaseServerIOR.
   */
  private FVDCodeBaseDelegate cbd = null;
  protected ORB orb;
  /**
   * Ordering value taken from globalTimeCounter; a lower value means the connection was created or
   * touched earlier, which is what isMoreStaleThan compares.
   */
  protected long timeStamp = 0;
  protected boolean isServer = false;
  protected ServerGIOP server;
  /**
   * OPENING lasts until setStreams; ESTABLISHED is the only state checkEstablished accepts;
   * cleanUp sets CLOSE_SENT on the server side; purge_calls sets CLOSE_RECVD or ABORT and then
   * CLOSED; a failed write in send sets FAILING.
   */
  private final static int OPENING = 1;
  private final static int ESTABLISHED = 2;
  private final static int CLOSE_SENT = 3;
  private final static int CLOSE_RECVD = 4;
  private final static int ABORT = 5;
  private final static int FAILING = 6;
  private final static int CLOSED = 7;
  /**
   * GIOP version of the first message received, used when sending CloseConnection; it stays 1.0
   * until createInputStream sees a message.
   */
  private byte GIOPMajor = 1;
  private byte GIOPMinor = 0;
  private boolean firstMessage = true;
  /**
   * Sentinel objects placed on fragment queues and compared by identity in getNextFragment, so
   * they can never be confused with a fragment stream.
   */
  private final static Object END_FRAG = new Object();
  private final static Object CANCEL_REQUEST = new Object();
  /**
   * Reasons passed to purge_calls: CONN_REBIND fails pending calls with COMPLETED_NO, while
   * CONN_ABORT uses COMPLETED_MAYBE.
   */
  public final static int CONN_ABORT = 1;
  public final static int CONN_REBIND = 2;
  /**
   * Stays true until the first send, sendFragment or doWork, which keeps isBusy returning true for
   * a connection that has not yet been used.
   */
  private boolean newConnection = true;
  /**
   * Once set, getServiceContexts and getServiceContextReplyList return the reduced post-initial
   * lists instead of the full connection contexts.
   */
  private boolean postInitialRequestContexts = false;
  private boolean postInitialReplyContexts = false;
  private int tcsChar = 0;
  private int tcsWChar = 0;
  private Object lockCharCodeSet = new Object();
  private IOR codeBaseServerIOR = null;
  private IOR oldCodeBaseServerIOR = null;
  private Object lockCodeBaseServerIOR = new Object();
  private String connectionString = null;
  private static long globalTimeCounter = 0;
  private int state;
  private ServiceContext[] requestContexts = null;
  private ServiceContext[] replyContexts = null;
  private ServiceContext[] connectionContexts = null;
  /**
   * Maps an Integer request id to a LinkedList that holds fragment streams, END_FRAG,
   * CANCEL_REQUEST, a SystemException, or a user exception id String.
   */
  protected Hashtable fragments;
  /**
   * Maps an Integer request id to the OutCallDesc of an outgoing call that is still waiting for
   * its reply.
   */
  private Hashtable out_calls = new Hashtable();
  /**
   * Number of incoming requests between requestBegins and requestEnds; cleanUp refuses to run
   * while it is above zero.
   */
  protected int requestCount = 0;
  protected InputStream inputStream;
  protected OutputStream outputStream;
  protected boolean versionIdSent = false;

  public ORB getORB() {
    return orb;
  }

  /**
   * Starts with a retry count of 0, so a LOC_NEEDS_ADDRESSING_MODE reply earns exactly one resend
   * with the disposition the server asked for.
   */
  public IOR locate(int requestId, IOR target, byte major, byte minor, short disp) {
    return _locate(requestId, target, major, minor, disp, 0);
  }

  /**
   * Sends a LocateRequest as a two-way message and blocks in send until processInput hands over
   * the matching LocateReply. It returns null when the object is here and the forwarded IOR on
   * OBJECT_FORWARD. Other statuses, including any not named in the switch, become exceptions.
   */
  private IOR _locate(int requestId, IOR target, byte major, byte minor, short disp, int retryCount) {
    // create/send a locate request
    LocateRequestMessage locateRequestMessage = new LocateRequestMessage(requestId, target, major, minor, disp);
    IIOPOutputStream locReq = orb.newOutputStream(this, major, minor);
    locateRequestMessage.write(locReq);
    locReq.setMessage(locateRequestMessage);
    IIOPInputStream locRep = send(locReq, false);
    // read locate reply status
    LocateReplyMessage locateReplyMessage = (LocateReplyMessage) locRep.getMessage();
    switch (locateReplyMessage.getLocateReplyStatus()) {
    case 0: // UNKNOWN_OBJECT
      throw new OBJECT_NOT_EXIST("LocateRequest " + requestId + " received LocateReply.UNKNOWN_OBJECT",
          1229126657, CompletionStatus.COMPLETED_NO);
    case 1: // OBJECT_HERE
      return null;
    case 2: // OBJECT_FORWARD
      com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
      ior.read(locRep);
      return ior;
    case 5: // LOC_NEEDS_ADDRESSING_MODE
      short d = locateReplyMessage.getAddressingDisposition();
      // Example: the first reply with status 5 arrives with retryCount 0 and is resent with
      // retryCount 1; a second status-5 reply then sees retryCount > 0 and throws INTERNAL.
      if (retryCount > 0) {
        throw new INTERNAL("LocateRequest " + requestId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
            1229125049, CompletionStatus.COMPLETED_NO);
      }
      retryCount++;
      return _locate(requestId, target, major, minor, d, retryCount);
    case 4: // LOC_SYSTEM_EXCEPTION
      throw locateReplyMessage.getSystemException();
    default:
      throw new INTERNAL("LocateRequest " + requestId + " received unknown LocateReply status: "
          + locateReplyMessage.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
    }
  }

  /**
   * All connections share one static counter, so timestamps are unique and increasing. The lock is
   * the Class object because the counter is static.
   */
  public void updateTimeStamp() {
    // Several connections may be created on different threads at once, so the increment of the
    // shared counter must be atomic.
    synchronized (Connection.class) {
      timeStamp = globalTimeCounter++;
    }
  }

  /**
   * A null other counts as fresher, so this connection is reported as more stale. Equal stamps
   * return false. other must be a Connection, or the cast throws ClassCastException.
   */
  public boolean isMoreStaleThan(ORBConnection other) {
    if (other == null)
      return true;
    if (this.timeStamp < ((Connection) other).timeStamp)
      return true;
    return false;
  }

  public int localPort() {
    return (transportConnection.getLocalPort());
  }

  public String localHost() {
    return (transportConnection.getLocalHostName());
  }

  /**
   * notifyAll wakes every thread blocked in waitForStateChange, for example senders held in
   * checkEstablished while the connection is still OPENING.
   */
  private synchronized void setState(int newState) {
    state = newState;
    notifyAll();
  }

  /**
   * Blocks until the state differs from oldState. wait releases the monitor so setState can run,
   * and an interrupt is swallowed and the wait resumes.
   */
  private synchronized void waitForStateChange(int oldState) {
    while (state == oldState) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
  }
  /**
   * Read buffer: the bytes from startMsgOffset up to endDataOffset have been read from the socket
   * but not yet consumed as messages.
   */
  byte[] buf;
  private int startMsgOffset = 0;
  private int endDataOffset = 0;
  private int bytesAlreadyRead = 0;
  /**
   * 2048 is only a default; the full constructor replaces it with the ORB's buffer size. Normal
   * read-ahead stops at halfBufferSize, leaving the upper half for the tail of a message that
   * crosses it.
   */
  private int bufferSize = 2048;
  private int halfBufferSize = bufferSize / 2;
  /**
   * Milliseconds getNextFragment waits for the next fragment; 0 means it waits without limit.
   */
  private int fragTimeout = 0;
  private TransportConnection transportConnection = null;
  private PMIPlugin pmiServer;
  private LSDPlugin lsdPlugin;
  private short addressingDisposition = 0;
  private Object lockAddrDisp = new Object();
  /**
   * Bootstrap targets get only the partner version context, and that result is not cached.
   * Otherwise the first call builds connectionContexts: the partner version, the stream format
   * version for GIOP 1.2, a code set context when negotiation with the target succeeds (which also
   * records the code sets on this connection), and the codebase servant when the ORB supports it.
   * The list is built from the major and minor of that first call, and later calls reuse it
   * whatever version they pass.
   */
  public final synchronized ServiceContext[] getServiceContexts(IOR target, byte major, byte minor) {
    if (target.isBootstrap()) {
      return new ServiceContext[] { orb.getPartnerServiceCtx() };
    } else if (connectionContexts == null) {
      ArrayList l = new ArrayList();
      l.add(orb.getPartnerServiceCtx());
      if (major == 1 && minor == 2) {
        l.add(orb.getStreamFormatVersionCtx());
      }
      CodeSetComponentInfo targCSI = (CodeSetComponentInfo) target.getCodeSetComponentInfo();
      if(targCSI != null) {
        CodeSetComponentInfo.CodeSetContext ctx = orb.getCodeSetComponentInfo().negotiate(targCSI);
        if(ctx != null) {
          setCodeSets(ctx.char_data, ctx.wchar_data);
          com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
          os.putEndian();
          ctx.write(os);
          // The negotiated code sets are encapsulated with a leading endian flag, and the buffer
          // is released only after toByteArray has produced the context body.
          l.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1, os.toByteArray()));
          os.releaseBuffer();
        }
      }

      if (orb.getCbSupported()) {
        IIOPOutputStream outStream = orb.newOutputStream(this);
        outStream.putEndian();
        outStream.write_Object(orb.getCodeBaseServant(this));
        l.add(com.ibm.CORBA.iiop.ORB.createServiceContext(6, outStream.toByteArray()));
        outStream.releaseBuffer();
      }

      connectionContexts = (ServiceContext[]) l.toArray(new ServiceContext[l.size()]);
    }

    //Post-initial behaviour
    if (!isPostInitialRequestContexts()) {
      return connectionContexts;
    } else {
      if (requestContexts == null) {
        // After the initial contexts have gone out, requestContexts is chosen once: the full list
        // if the ORB always sends it, the partner version contexts again if the partner does not
        // cache request contexts, otherwise an empty array.
        if (orb.alwaysSendConnectionContexts()) {
          requestContexts = connectionContexts;
        } else {
          if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
            // partner does not cache request contexts, keep sending the partner version ones
            ArrayList l = new ArrayList();
            l.add(orb.getPartnerServiceCtx());
            if (major == 1 && minor == 2) {
              l.add(orb.getStreamFormatVersionCtx());
            }
            requestContexts = (ServiceContext[])l.toArray(new ServiceContext[l.size()]);
          } else {
            requestContexts = new ServiceContext[]{};
          }
        }
      }
      return requestContexts;
    }
  }

  private final Object replyContextsLock = new Object();
  /**
   * Returns null once the initial reply contexts have been sent, unless the ORB always sends
   * connection contexts. Otherwise the list is built once under replyContextsLock and holds either
   * a single codebase context or nothing.
   */
  public final ServiceContext[] getServiceContextReplyList() {
    //Post-initial behaviour
    if (!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
      return null;
    } else {
      synchronized (replyContextsLock) {
        if (replyContexts == null) {
          if (orb.getCbSupported()) {
            // create the code base context
            replyContexts = new ServiceContext[1];
            IIOPOutputStream outStream = orb.newOutputStream(this);
            outStream.putEndian();
            outStream.write_Object(orb.getCodeBaseServant(this));
            replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, outStream.toByteArray());
            outStream.releaseBuffer();
          } else {
            replyContexts = new ServiceContext[0];
          }
        }
      }
      return replyContexts;
    }
  }

  public void setAddressingDisposition(short d) {
    synchronized (lockAddrDisp) {
      addressingDisposition = d;
    }
  }

  public short getAddressingDisposition() {
    synchronized (lockAddrDisp) {
      return addressingDisposition;
    }
  }

  public boolean isPostInitialRequestContexts() {
    return postInitialRequestContexts;
  }

  public boolean isPostInitialReplyContexts() {
    return postInitialReplyContexts;
  }

  public void setPostInitialRequestContexts() {
    postInitialRequestContexts = true;
  }
  
  public void setPostInitialReplyContexts() {
    postInitialReplyContexts = true;
  }
  public void setCodeBaseRef(IOR ior) {
    synchronized (lockCodeBaseServerIOR) {
      codeBaseServerIOR = ior;
    }
  }

  public IOR getCodeBaseRef() {
    synchronized (lockCodeBaseServerIOR) {
      return codeBaseServerIOR;
    }
  }

  /**
   * Also called from getServiceContexts with the result of code set negotiation, so the stored
   * values reflect the latest negotiation on this connection.
   */
  public void setCodeSets(int negotiatedTcsNativeChar, int negotiatedTcsNativeWChar) {
    synchronized (lockCharCodeSet) {
      tcsChar = negotiatedTcsNativeChar;
      tcsWChar = negotiatedTcsNativeWChar;
    }
  }

  public int getCharCodeSet() {
    synchronized (lockCharCodeSet) {
      return tcsChar;
    }
  }

  public int getWCharCodeSet() {
    synchronized (lockCharCodeSet) {
      return tcsWChar;
    }
  }

  /**
   * Compares IORs by reference: a new IOR stored through setCodeBaseRef forces a new delegate,
   * while the same object reuses the cached one. The delegate is returned after the lock is
   * released.
   */
  public CodeBase getFVDCodeBase() {
    synchronized (lockCodeBaseServerIOR) {
      if (cbd == null || oldCodeBaseServerIOR != codeBaseServerIOR) {
        cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
        oldCodeBaseServerIOR = codeBaseServerIOR;
      }
    }
    return cbd;
  }

  /**
   * Only assigns a timestamp; orb stays null, so no buffer, plugin or state set-up happens, and
   * any use of the read path needs the full constructor.
   */
  public Connection() {
    updateTimeStamp();
  }

  /**
   * Sizes the read buffer and fragment timeout from the ORB, copies its default addressing
   * disposition, and leaves the state OPENING until setStreams supplies the transport streams.
   */
  public Connection(ORB orb, ServerGIOP server, boolean isServer) {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4132L, this, "<init>:%C%");
    }
    this.orb = (com.ibm.CORBA.iiop.ORB) orb;
    this.server = server;
    fragments = new Hashtable();

    bufferSize = orb.getBufferSize();
    halfBufferSize = bufferSize / 2;
    buf = new byte[bufferSize];
    fragTimeout = orb.getFragmentTimeout();

    addressingDisposition = orb.getAddressingDisposition();
    if (isServer) {
      this.isServer = true;
    }

    state = OPENING;
    pmiInit();
    lsdInit();
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "<init>:%C%");
    }
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public ServerGIOP getServerGIOP() {
    return server;
  }

  public boolean isVersionIdSent() {
    return versionIdSent;
  }

  public void setVersionIdSent() {
    versionIdSent = true;
  }

  public void pmiInit() {
    if (orb != null) {
      pmiServer = orb.getPMIServer();
    }
  }

  public void lsdInit() {
    if (orb != null) {
      lsdPlugin = orb.getLSDPlugin();
    }
  }

  /**
   * Returns the stream for the next GIOP message. It first makes sure the 12-byte header is
   * buffered, then parses it and rejects unsupported versions and undersized messages. It then
   * reads the body either into buf, possibly reading ahead into following messages, or into a
   * separate array for a message too big for buf. startMsgOffset moves past each message, so
   * read-ahead bytes are parsed on the next call without touching the socket.
   */
  public IIOPInputStream createInputStream() throws Exception {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:%C%");
    }
    bytesAlreadyRead = endDataOffset - startMsgOffset;
    byte[] largeMessage = null;

    // if we don't have a message header, read it (12 bytes)
    if (bytesAlreadyRead < 12) {
      // if the data already reaches past 80% of half the buffer, switch to a new one
      if (endDataOffset > 0.80 * halfBufferSize) {
        // Example with bufferSize 2048: halfBufferSize is 1024 and the threshold is 819.2. With
        // startMsgOffset 890 and endDataOffset 900, the 10 unconsumed bytes go to offset 0 of a
        // new array, and the read then asks for at least 2 and at most 1014 bytes. The old array
        // is not overwritten.
        byte[] oldBuf = buf;
        buf = new byte[bufferSize];
        System.arraycopy(oldBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
        startMsgOffset = 0;
        endDataOffset = bytesAlreadyRead;
      }
      readMoreData(buf, endDataOffset, 12 - bytesAlreadyRead, halfBufferSize - endDataOffset);
    }

    Message message;

    // create the request message
    try {
      message = Message.createMessage(buf, startMsgOffset);
      if(message.getGIOPMinor() > orb.getMaxGIOPMinor()) {
        // A minor version above the ORB maximum is handled like a version the parser rejects: a
        // one-way MessageError advertising the ORB's highest supported 1.x version is sent, and
        // the exception is then rethrown to the reader.
        throw new GIOPVersionException(message.getGIOPMajor() + "." + message.getGIOPMinor());
      }
    } catch (GIOPVersionException e)  {
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(8208L, this, "createInputStream:%C%", e.toString());
      }
      IIOPOutputStream mes = new IIOPOutputStream(orb, this);
      MessageErrorMessage mem = new MessageErrorMessage((byte)1, orb.getMaxGIOPMinor());
      mem.write(mes);
      mes.setMessage(mem);
      send(mes, true);
      throw e;
    }
    // The size is the total length including the 12-byte header, so anything smaller cannot be a
    // valid message. The IOException makes doReaderWorkOnce abort the connection.
    int nextMsgOffset = message.getSize();
    if (nextMsgOffset < 12) {
      throw new IOException("GIOP message size " + nextMsgOffset + " is smaller than the message header");
    }

    if (firstMessage) {
      GIOPMajor = message.getGIOPMajor();
      GIOPMinor = message.getGIOPMinor();
      firstMessage = false;
    }

    // Example: with a 2048-byte buffer, startMsgOffset 1000 and a 1500-byte message, only 1048
    // bytes remain, so the message is assembled in its own array.
    if (nextMsgOffset > buf.length - startMsgOffset)
    {
      largeMessage = readLargeMessage(startMsgOffset, bytesAlreadyRead, nextMsgOffset);
    }

    // if we don't have the message body, read it
    int bytesToRead;
    // Example: startMsgOffset 0, a 100-byte message, 12 bytes buffered. 100 is below 819.2, so the
    // read needs at least 88 bytes but may take up to 1012, pulling in following messages. A
    // message ending past the threshold reads only its own remainder. Nothing is read when the
    // whole message is already buffered.
    if (nextMsgOffset > bytesAlreadyRead) {
      if (largeMessage == null) {
        // use existing buffer
        if (startMsgOffset + nextMsgOffset > 0.80 * halfBufferSize) {
          // read only the rest of this message
          bytesToRead = nextMsgOffset - bytesAlreadyRead;
        } else {
          bytesToRead = halfBufferSize - endDataOffset;
        }
        readMoreData(buf, endDataOffset, nextMsgOffset - bytesAlreadyRead, bytesToRead);
      }
    }

    // a message that does not fit into the read buffer gets its own
    // array, while the read buffer is preserved
    IIOPInputStream msg;
    if (largeMessage == null) {
      msg = createStreamObject(buf, startMsgOffset, message);
      startMsgOffset += nextMsgOffset;
    } else {
      msg = createStreamObject(largeMessage, 0, message);
      // Everything from startMsgOffset on went into largeMessage. The next call therefore sees
      // bytesAlreadyRead of 0 and reuses buf from that offset.
      endDataOffset = startMsgOffset; // preserve the full buffer
    }

    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:%C%");
    }
    return msg;
  }

  // allow for reading of 1 msg > buffer size; the array grows as the data arrives
  private byte[] readLargeMessage(int offset, int length, int size) throws IOException {
    // The array starts at the message size, or at the larger of the buffered length and bufferSize
    // if that is smaller. Each pass fills the array exactly, and the array doubles, capped at
    // size, when full. Example: bufferSize 2048, 300 bytes buffered, size 5000: reads 1748 to
    // 2048, grows to 4096 and reads 2048, then grows to 5000 and reads 904. Because the target is
    // not buf, readMoreData leaves the buffer counters alone.
    byte[] b = new byte[Math.min(size, Math.max(length, bufferSize))];
    System.arraycopy(buf, offset, b, 0, length);
    int filled = length;
    while (filled < size) {
      if (filled == b.length) {
        byte[] grown = new byte[(int) Math.min((long) size, 2L * b.length)];
        System.arraycopy(b, 0, grown, 0, filled);
        b = grown;
      }
      int n = b.length - filled;
      readMoreData(b, filled, n, n);
      filled += n;
    }
    return b;
  }

  private IIOPInputStream createStreamObject(byte[] bytes, int offset, Message message)
      throws Exception {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:%C%");
    }
    IIOPInputStream msg;
    // Requests and replies get their specialised stream classes. A LocateRequest only receives the
    // ORB and then falls through to the plain IIOPInputStream used for the remaining control
    // types. Any other type ends in INTERNAL.
    switch (message.getType()) {
    case 0: // Request
      ((RequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
      msg = new ServerRequestImpl(this, bytes, (RequestMessage) message, offset);
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:%C%");
      }
      return msg;
    case 1: // Reply
      msg = new ClientResponseImpl(this, bytes, (ReplyMessage) message, offset);
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:%C%");
      }
      return msg;
    case 3: // LocateRequest
      ((LocateRequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
    case 2: // CancelRequest
    case 4: // LocateReply
    case 5: // CloseConnection
    case 6: // MessageError
    case 7: // Fragment
      msg = new IIOPInputStream(this, bytes, message, offset);
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:%C%");
      }
      return msg;
    }

    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:%C%");
    }
    throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(message.getType()), 1229125000,
        CompletionStatus.COMPLETED_NO);
  }

  /**
   * Reads into buffer at offset until at least min bytes have arrived, never more than max. A
   * zero-byte read simply loops again. End of stream raises IOException.
   */
  private void readMoreData(byte[] buffer, int offset, int min, int max) throws IOException {
    int bytesTotal = 0;
    int bytesRead = 0;

    // read until at least the minimum has arrived, at most the maximum
    while (bytesTotal < max) {
      int retries = 0;
      // retry reads that fail with a SocketException
      while (true) {
        try {
          bytesRead = inputStream.read(buffer, offset + bytesTotal, max - bytesTotal);
          break;
        } catch (SocketException e) {
          // Each read is tried up to six times: the failure seen with retries already at 5 is
          // rethrown.
          if (retries++ >= 5) {
            throw e;
          }
          continue;
        }
      }
      if (bytesRead >= 0) {
        bytesTotal += bytesRead;

        if (bytesTotal >= min) {
          break;
        }
      } else {
        throw new IOException("bytesRead < 0");
      }
    }

    // Only reads into the shared buffer move endDataOffset and bytesAlreadyRead; reads into a
    // separate large-message array must not shift them.
    if (buffer == buf) {
      endDataOffset += bytesTotal;
      bytesAlreadyRead += bytesTotal;
    }
  }

  /**
   * Dispatches one parsed message. A non-fragment message announcing more fragments first gets a
   * fresh queue under its request id, replacing any older one, before the type switch runs.
   */
  void processInput(IIOPInputStream msg) {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "processInput:%C%");
    }
    Message message = msg.getMessage();
    int messageType = message.getType();
    int requestId = message.getRequestId();

    if (!(messageType == 7)) // not a Fragment
    {
      if (message.isFragmentToFollow()) {
        LinkedList fragQ = new LinkedList();
        fragments.put(new Integer(requestId), fragQ);
      }
    }

    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "processInput:%C%", "messageType=" + message.getTypeName());
    }

    switch (messageType) {
    case 0: // Request
    case 3: { // LocateRequest
      // hand incoming requests to a worker thread
      WorkUnitImpl workUnit = new WorkUnitImpl(server.getRequestHandler(), this, msg);
      orb.getThreadPool().startWorkerThread(workUnit);
      break;
    }
    case 1: // Reply
    case 4: { // LocateReply
      // check out_calls hashtable...
      // if there is info in the hashtable, then we can send the message
      // directly to the corresponding NotifyObject
      OutCallDesc notifyObject = (OutCallDesc) out_calls.get(new Integer(requestId));

      // A reply goes to the caller blocked in send only once; alreadyReceived stops a second reply
      // with the same id from completing it again.
      if (notifyObject != null && !notifyObject.alreadyReceived()) {
        notifyObject.setReceived();
        synchronized (this) {
          notifyObject.complete(msg);
          // allow send()'s hashtable remove to remove
        }
        break;
      }

      // no waiting caller: pass exceptions on to the fragment queue
      LinkedList fragQ = (LinkedList) fragments.get(new Integer(requestId));

      if (fragQ != null) {
        synchronized (fragQ) {
          if (messageType == 1) {
            ReplyMessage replyMessage = (ReplyMessage) message;
            if (replyMessage.getReplyStatus() == 2) { // SYSTEM_EXCEPTION
              fragQ.addFirst(replyMessage.getSystemException());
            } else
            if (replyMessage.getReplyStatus() == 1) { // USER_EXCEPTION
              fragQ.addFirst(replyMessage.getExceptionId());
            }
          } else if (messageType == 4) {
            LocateReplyMessage replyMessage = (LocateReplyMessage) message;

            if (replyMessage.getLocateReplyStatus() == 4) { // LOC_SYSTEM_EXCEPTION
              fragQ.addFirst(replyMessage.getSystemException());
            }
          }
          fragQ.notify();
        }
      }
      break;
    }
    case 2: { // CancelRequest
      LinkedList fragQ = (LinkedList) fragments.get(new Integer(requestId));
      // tell the reader of the fragments to cancel
      if (fragQ != null) {
        synchronized (fragQ) {
          // Putting the cancel marker at the head makes the worker reading fragments stop at its
          // next getNextFragment, ahead of any fragments still queued.
          fragQ.addFirst(CANCEL_REQUEST);
          fragQ.notify();
        }
      }
      break;
    }
    case 5: { // CloseConnection
      purge_calls(CONN_REBIND);
      break;
    }
    case 7: // Fragment
      // A fragment for an id with no queue yet creates one. The last fragment is followed by
      // END_FRAG so getNextFragment can drop the queue after handing it out.
      LinkedList fragQ = (LinkedList) fragments.get(new Integer(requestId));
      if (fragQ == null) {
        fragQ = new LinkedList();
        fragments.put(new Integer(requestId), fragQ);
      }
      synchronized (fragQ) {
        fragQ.add(msg);
        if (!message.isFragmentToFollow())
          fragQ.add(END_FRAG);
        fragQ.notify();
      }
      break;
    // Any message type without a case here, MessageError included, aborts the connection and fails
    // all pending calls.
    default: {
      purge_calls(CONN_ABORT);
      break;
    }
    }
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "processInput:%C%");
    }
  }

  /**
   * The first call fails every pending call and every fragment reader with one COMM_FAILURE, drops
   * the transport, and leaves the state CLOSED. Later calls find ABORT, CLOSE_RECVD or CLOSED and
   * only make sure the state ends at CLOSED. The failure text records the new state, for example
   * state=4 for a rebind or 5 for an abort.
   */
  private synchronized void purge_calls(int flag) {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "purge_calls:%C%", "reason=" + flag + " connection state is " + state);
    }
    // purge_calls should only be called once per connection
    if (state == ABORT || state == CLOSE_RECVD || state == CLOSED) {
      if (state != CLOSED) {
        // in the case where we've received a CloseConnection message 
        setState(CLOSED);
      }
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:%C%");
      }
      return;
    }
    
    COMM_FAILURE failure = null;
    if (flag == CONN_REBIND) {
      setState(CLOSE_RECVD);
      failure = new COMM_FAILURE("purge_calls:%C% reason=" + flag + " state=" + state, 1229124357, CompletionStatus.COMPLETED_NO); // retry
    } else {
      setState(ABORT);
      failure = new COMM_FAILURE("purge_calls:%C% reason=" + flag + " state=" + state, 1229124358, CompletionStatus.COMPLETED_MAYBE); // abort
    }

    for (Enumeration calls = out_calls.elements(); calls.hasMoreElements();) {
      ((OutCallDesc) calls.nextElement()).exception(failure);
    }

    // The failure goes to the head of each queue so a waiting getNextFragment throws it at once
    // instead of consuming fragments still queued.
    for (Enumeration linkedLists = fragments.elements(); linkedLists.hasMoreElements();) {
      LinkedList fraglist = (LinkedList) linkedLists.nextElement();
      synchronized (fraglist) {
        fraglist.addFirst(failure);
        fraglist.notify();
      }
    }

    out_calls.clear();
    if (transportConnection != null) {
      transportConnection.removeConnection();
      transportConnection = null;
    }
    setState(CLOSED);
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:%C%");
    }
  }

  /**
   * Supplying the streams moves the state to ESTABLISHED, which releases threads blocked in
   * checkEstablished or isClosed.
   */
  public void setStreams(InputStream in, OutputStream out, TransportConnection tc) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:%C%", "setting streams into " + this + " TransportConnection's connection parameters are:" + tc.getConnectionParameterString());
    }
    inputStream = in;
    outputStream = out;
    transportConnection = tc;
    setState(ESTABLISHED);
  }

  public void abortConnection() {
    // Only changes the state: pending calls are not failed here, and a later purge_calls then
    // finds ABORT and only moves the state to CLOSED.
    setState(ABORT);
  }

  public void delete() {
    delete(CONN_ABORT);
  }

  /**
   * Releases the transport connection and clears the reference; the state and pending calls are
   * left unchanged.
   */
  void delete(int flag) {
    if (transportConnection != null) {
      transportConnection.removeConnection();
      transportConnection = null;
    }
  }

  public IIOPInputStream invoke(IIOPOutputStream cdrOut)
      throws SystemException {
    return send(cdrOut, false);
  }

  /**
   * Registers the call in out_calls before writing, so a reply that arrives quickly still finds
   * its OutCallDesc. The message is written under the connection monitor and flushed. One-way
   * calls return null at once. Two-way calls wait for processInput to complete the descriptor, or
   * for purge_calls to fail it. The finally block removes the entry on every exit, including
   * timeouts and write failures.
   */
  public IIOPInputStream send(IIOPOutputStream messageOut, boolean oneWayRequest) {
    IIOPInputStream replyIn = null;
    newConnection = false;
    Message message = messageOut.getMessage();
    int requestId = message.getRequestId();
    int messageType = message.getType();
    SystemException error = null;
    OutCallDesc notifyObject = null;
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(8196L, this, "send:%C%", "reqID=" + requestId + " type=" + message.getTypeName());
    }
    try {
      // A fragment continues a request already registered, so it reuses that request's descriptor
      // instead of registering a new one.
      if (messageType == 7) { // Fragment
        notifyObject = (OutCallDesc) out_calls.get(new Integer(requestId));
      } else {
        // enter this request into the translation table...
        notifyObject = new OutCallDesc();
        out_calls.put(new Integer(requestId), notifyObject);
      }

      checkEstablished();
      // write message out to wire
      synchronized (this) {
        transportConnection.preWrite(!oneWayRequest);
        try {
          messageOut.writeTo(outputStream);
          messageOut.lastFragSent();
          outputStream.flush();
          // let the transport prepare for the reply, before a purge can drop it
          if (!oneWayRequest) transportConnection.preReply();
        } catch (IOException e) {
          ORBRas.orbTrcLogger.exception(4104L, this, "send:%C%", e);
          setState(FAILING);
          throw new COMM_FAILURE(e.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
        }
      }
      if (oneWayRequest) {
        if(ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exit(8196L, this, "send:%C%", "reqID=" + requestId + ":one-way");
        }
        return null;
      }

      // Twoway requests

      // get reply..
      long timeout = 0;

      // figure out the timeout value to wait for based on our locate/request timeout settings and
      // the type of message we've indicated that we want to send
      if (messageOut.getMessage() instanceof LocateRequestMessage) {
        // use the locate request timeout time
        timeout = orb.getLocateRequestTimeout();
      } else {
        // use the request timeout time
        timeout = orb.getRequestTimeout();
      }
      if (0 == timeout) {
        // wait for an infinite length of time on the reply
        while ((replyIn = notifyObject.getStream()) == null && (error = notifyObject.getException()) == null) {
          try {
            notifyObject.waitForResponse();
          } catch (InterruptedException e) {
          }
        }
      } else {
        // Example: timeout 3000 ms sent at time 0. If woken at 1200 with no reply, the next wait
        // is 1800 ms; once the deadline has passed, the remaining time is at most 0 and
        // NO_RESPONSE is thrown.
        long deadline = System.currentTimeMillis() + timeout;
        // wait for a reply
        while ((replyIn = notifyObject.getStream()) == null && (error = notifyObject.getException()) == null) {
          // handle a timeout if it occurs
          if (timeout > 0) {
            try {
              // wait for the reply for the remaining time
              notifyObject.waitForResponse(timeout);
            } catch (InterruptedException e) {
              if(ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "send:%C%", "Request " + requestId + " timer interrupted");
              }
            }
            timeout = deadline - System.currentTimeMillis();
          } else {
            // timed out
            throw new NO_RESPONSE("Request " + requestId + " timed out", 1229126401, CompletionStatus.COMPLETED_MAYBE);
          }
        }
      }
      if (error != null) {
        ORBRas.orbTrcLogger.exception(4104L, this, "send:%C%", error);
        throw error;
      }
    } finally {
      out_calls.remove(new Integer(requestId));
    }

    Message iiopMessage = replyIn.getMessage();
    // A fragmented reply reads the rest of its message through the reply stream before it is
    // returned, and the first fragment is written to the communication trace.
    if (iiopMessage.isFragmentToFollow()) {
      iiopMessage.read(replyIn);
      if (replyIn.isFirstFragment()) 
      {
        replyIn.logCommTrace();
      }
    }
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(8196L, this, "send:%C%", "reqID=" + requestId + " type=" + iiopMessage.getTypeName());
    }
    return replyIn;
  }

  /**
   * Writes one piece of a fragmented outgoing message under the connection monitor. A cancel
   * unregisters the request. The first piece of a Request or LocateRequest registers a descriptor
   * and attaches it to the stream, and later pieces fetch it back. If a failure was already
   * recorded on the descriptor, for example by purge_calls, the remaining fragments are not
   * written. Any exception unregisters the request and is rethrown.
   */
  public void sendFragment(IIOPOutputStream messageOut, int requestId, int messageType,
      boolean continued) throws Exception {
    newConnection = false;

    checkEstablished();
    synchronized (this) {
      try {
        if (messageType == 2) { // CancelRequest
          out_calls.remove(new Integer(requestId));
        } else if (messageType == 0 || messageType == 3) { // Request or LocateRequest
          OutCallDesc notifyObject;
          if (!continued) {
            notifyObject = new OutCallDesc();
            out_calls.put(new Integer(requestId), notifyObject);
            messageOut.setCall(notifyObject);
          } else {
            notifyObject = messageOut.getCall();
          }

          SystemException error = notifyObject.getException();
          if (error != null) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:%C%", error);
            throw error;
          }
        }
        transportConnection.preWrite(false);
        messageOut.writeTo(outputStream);
        outputStream.flush();
      } catch (Exception e) {
        ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:%C%", e);
        out_calls.remove(new Integer(requestId));
        throw e;
      }
    }
  }

  /**
   * Replies from different worker threads share one output stream, so holding the connection
   * monitor keeps each reply's bytes together on the wire.
   */
  public void sendReply(com.ibm.CORBA.iiop.CDROutputStream replyStream) throws Exception {
    checkEstablished();
    synchronized (this) {
      try {
        transportConnection.preWrite(false);
        replyStream.writeTo(outputStream);
        outputStream.flush();
      } catch (Exception e) {
        ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:%C%", e);
        throw e;
      }
    }
  }

  /**
   * Returns the next fragment stream for a request, waiting on the queue's monitor until
   * processInput adds one. The queue is looked up once, and a missing queue means MARSHAL. A
   * cancel marker, SystemException or user exception id at the head is thrown and the queue is
   * dropped. Taking the last fragment, with only END_FRAG left behind, also drops the queue, so
   * END_FRAG itself is never returned.
   */
  public CDRInputStream getNextFragment(int requestId, int flags) {
    LinkedList orderedList = null;
    long deadline = System.currentTimeMillis() + fragTimeout;
    long timeout = fragTimeout;
    Integer reqID = new Integer(requestId);

    while (true) {
      if (fragments != null && orderedList == null) {
        orderedList = (LinkedList) fragments.get(reqID);

        if (orderedList == null)
          throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.",
              1229125825, CompletionStatus.COMPLETED_MAYBE);
      }

      synchronized (orderedList) {
        if (orderedList != null && !orderedList.isEmpty()) {
          Object element = orderedList.removeFirst();
          if (element == CANCEL_REQUEST) {
            fragments.remove(reqID);
            throw new CancelRequestException();
          }

          if (element instanceof SystemException) {
            fragments.remove(reqID);
            throw (SystemException) element;
          }

          if (element instanceof String) {
            fragments.remove(reqID);
            throw new UNKNOWN((String) element, 1229127326,
                CompletionStatus.COMPLETED_MAYBE);
          }

          if (orderedList.size() == 1 && orderedList.getFirst() == END_FRAG) {
            fragments.remove(reqID);
          }

          return (CDRInputStream) element;
        }
        // orderedList is empty, wait...
        try {
          // Example: fragTimeout 5000 and a wake-up after 2000 ms with the queue still empty
          // leaves 3000 ms. When the remaining time is at most 0, the queue is dropped and
          // NO_RESPONSE is thrown.
          if (fragTimeout == 0)
            orderedList.wait();
          else if (timeout > 0) // wait at most the remaining time for a fragment
          {
            orderedList.wait(timeout);
          } else {
            // timed out
            fragments.remove(reqID);
            throw new NO_RESPONSE("Request " + requestId + ":fragment timed out", 1229126402, CompletionStatus.COMPLETED_NO);
          }
        } catch (InterruptedException e) {
        }
        timeout = deadline - System.currentTimeMillis();
      }
    } // while(true)... will break out of loop either exception is thrown or
      // Message has been found

  }

  // find or create a codebase to handle the request
  private static Hashtable cbs = new Hashtable();

  /**
   * Codebase references are cached in a static table shared by all connections and keyed by IOR.
   * The first lookup turns the IOR into an object through its string form and narrows it. A null
   * IOR raises MARSHAL.
   */
  private static CodeBase getCodeBase(ORB orb, IOR cbiior) {
    if (cbiior != null) {
      org.omg.CORBA.Object codebaseObj = null;
      CodeBase cb = (CodeBase) cbs.get(cbiior);
      if (cb != null) {
        return cb;
      }
      codebaseObj = orb.string_to_object(cbiior.stringify());
      cb = CodeBaseHelper.narrow(codebaseObj);
      cbs.put(cbiior, cb);
      return cb;
    }
    throw new MARSHAL("Can't get codebase for null IOR", 1229125802, CompletionStatus.COMPLETED_NO);
  }

  /**
   * Each of these three lookups only logs an INTERNAL exception and throws it.
   */
  public String getImplementation(String repid) {
    INTERNAL ex = new INTERNAL("com.ibm.rmi.iiop.Connection.getImplementation no longer in use", 1229125056, CompletionStatus.COMPLETED_MAYBE);
    ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getImplementation:%C%", ex);
    throw ex;
  }

  public FullValueDescription getFVD(java.lang.String id) {
    INTERNAL ex = new INTERNAL("com.ibm.rmi.iiop.Connection.getFVD no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE);
    ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getFVD:%C%", ex);
    throw ex;
  }

  public String[] getBases(String repid) {
    INTERNAL ex = new INTERNAL("com.ibm.rmi.iiop.Connection.getBases no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE);
    ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getBases:%C%", ex);
    throw ex;
  }

  /**
   * The header-only CloseConnection uses the version of the first message received. A write
   * failure is logged and not rethrown, so cleanUp continues tearing the connection down.
   */
  private void sendCloseConnection() {
    Message cc = new Message(GIOPMajor, GIOPMinor);
    cc.setType(5); // CloseConnection
    IIOPOutputStream s = orb.newOutputStream(this, GIOPMajor, GIOPMinor);
    cc.write(s);
    s.setMessage(cc);
    try {
      transportConnection.preWrite(false);
      s.writeTo(outputStream);
      outputStream.flush();
    } catch (IOException e) {
      ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:%C%", e);
    }
  }

  public boolean isBusy() {
    // newConnection keeps a connection that has never carried traffic counted as busy.
    return (requestCount > 0 || out_calls.size() > 0 || newConnection);
  }

  /**
   * Runs only when nothing is in flight. A server connection first tells the peer with
   * CloseConnection and marks CLOSE_SENT. The transport is then dropped, and purge_calls, which
   * does not return early on CLOSE_SENT, takes the state to CLOSED. Errors in these steps are only
   * logged, and the cached contexts and codebase IOR are cleared in every case.
   */
  public synchronized void cleanUp() throws Exception {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:%C%", "cleaning up " + this);
    }

    if (requestCount > 0 || out_calls.size() > 0) {
      throw new Exception("Connection is busy");
    }

    try {
      if (isServer) {
        sendCloseConnection();
        setState(CLOSE_SENT);
      }
      transportConnection.removeConnection();
      transportConnection = null;
      purge_calls(CONN_REBIND);
    } catch (Exception ex) {
      ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:%C%", ex);
    }
    codeBaseServerIOR = null;
    requestContexts = null;
    replyContexts = null;
    connectionContexts = null;
  }

  /**
   * Counts an incoming request and reports it to the performance plugin when one is present; each
   * call needs a matching requestEnds.
   */
  public synchronized void requestBegins() {
    if (pmiServer != null)
      pmiServer.newRequest();
    requestCount++;
  }

  public synchronized void requestEnds() {
    if (pmiServer != null)
      pmiServer.requestCompleted();
    requestCount--;
  }

  /**
   * Waits out OPENING, then treats every state other than ESTABLISHED as closed, including FAILING
   * and CLOSE_SENT.
   */
  public boolean isClosed() {
    waitForStateChange(OPENING); // we really need to wait for established to be known
    // before we continue!
    // otherwise we may find closed and think closed is because
    // beginRequest was called so requestEnds() wasn't called and the
    // TCM doesn't close the connection even though it should.
    return (state != ESTABLISHED);
  }

  /**
   * Handles one incoming message on a worker thread. A fragmented message first reads its
   * remaining fragments, and a cancel seen there returns before requestBegins and sends nothing.
   * After requestBegins, the paths that return call requestEnds first. A request is answered by a
   * readdressing reply, a location forward from the direct plugin, or the handler's result. A
   * LocateRequest is answered by doLocateRequestWork. One-way requests send no reply.
   */
  public void doWork(RequestHandler requestHandler, IIOPInputStream inputStream) {
    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "doWork:%C%", getConnectionString());
    }
    IIOPOutputStream outputStream = null;

    Message message = inputStream.getMessage();

    try {
      if (message.getType() == 7 || message.isFragmentToFollow()) { // Fragment or more fragments to follow
        message.read(inputStream);
        if (inputStream.isFirstFragment()) 
        {
          inputStream.logCommTrace();
        }
      }
    } catch (CancelRequestException ex) {
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "doWork:%C%", "REQUEST CANCELLED");
        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%");
      }
      return;
    }
    requestBegins();
    newConnection = false;

    if (isClosed())
    {
      requestEnds();
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%");
      }
      return;
    }

    switch (message.getType()) {
    case 0: // Request
      ServerRequestImpl msg = (ServerRequestImpl) inputStream;

      msg.runInterceptors();
      // the client has to resend the request using another addressing mode
      if (((RequestMessage) message).needsReAddressing()) {
        // send a response with a LOC_NEEDS_ADDRESSING_MODE
        outputStream = msg.createNeedsAddressingMode(this.addressingDisposition);
      } else {
        try {
          // did the direct plugin indicate we should do something?
          boolean preferDirectIOR = false;
          if (this.lsdPlugin != null) {
            // ask the direct plugin if the object should be accessed directly
            IOR directIOR = null;
            if (this.lsdPlugin instanceof LSDPlugin_02) {
              directIOR = ((LSDPlugin_02) this.lsdPlugin).getDirectIOR(((RequestMessage) message).getObjectKeyObject(), this.transportConnection.getRemoteHost(), this.transportConnection
                  .getRemotePort());
            } else {
              directIOR = this.lsdPlugin.getDirectIOR(((RequestMessage) message).getObjectKeyObject().getBytes(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
            }
            // create a forward type reply
            if (directIOR != null) {

              // prepare the Reply by RequestID and type LOCATION_FORWARD
              ReplyMessage forwardMessage = new ReplyMessage(null, message.getRequestId(), 3, message.getGIOPMajor(), message.getGIOPMinor());
              outputStream = new ServerResponseImpl(msg, forwardMessage, directIOR, true);
              preferDirectIOR = true;
            }
          }
          // Invoke the handler
          if (!preferDirectIOR) {

            outputStream = requestHandler.process(msg);

            if (msg.isOneWay()) {
              requestEnds();
              try {
                outputStream.close();
              } catch (java.io.IOException ex) {
                if(ORBRas.isTrcLogging) {
                  ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex);
                }
              }
              if(ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%");
              }

              return;
            }
          }
        } catch (CancelRequestException ex) {
          // The TRANSIENT response is built and closed but never passed to sendReply, so a
          // cancelled request gets no reply.
          outputStream = msg.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339, CompletionStatus.COMPLETED_NO));
          requestEnds();
          try {
            outputStream.close();
          } catch (java.io.IOException ex2) {
            if(ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex2);
            }
          }
          if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%", "REQUEST CANCELLED");
          }
          return;
        } catch (SystemException ex) {
          ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex);
          try {
            outputStream = msg.createSystemExceptionResponse(ex);
          } catch (Exception es) {
            ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", es);
            requestEnds();
            try {
              outputStream.close();
            } catch (java.io.IOException ex3) {
              if(ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex3);
              }
            }
            return;
          }
        } catch (ThreadDeath death) {
          // ThreadDeath is rethrown so the thread can stop; every other Throwable becomes an
          // UNKNOWN reply with COMPLETED_MAYBE.
          throw death;
        } catch (Throwable ex) {
          ORBRas.orbTrcLogger.trace(4104L, this, "doWork:%C%", "Caught an unknown Throwable, marshal SystemException " +
                                      "back to client", ex);
          UNKNOWN ue = new UNKNOWN(ex.toString(), 1229127299, CompletionStatus.COMPLETED_MAYBE);
          try {
            outputStream = msg.createSystemExceptionResponse(ue);
          } catch (Exception es) {
            ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", es);
            requestEnds();
            try {
              outputStream.close();
            } catch (java.io.IOException ex3) {
              if(ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex3);
              }
            }
            return;
          }
        }
      }
      break;
    case 3: // LocateRequest
      outputStream = doLocateRequestWork(requestHandler, inputStream, message);
      break;

    default:
      // nothing to reply to
      requestEnds();
      try {
        outputStream.close();
      } catch (java.io.IOException ex) {
        if(ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex);
        }
      }
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%");
      }
      return;
    }

    try {
      sendReply(outputStream);
      requestEnds();
      outputStream.releaseBuffer();
      if (outputStream instanceof ServerResponseImpl) {
        // Once a reply with the initial contexts has gone to a partner that caches them,
        // getServiceContextReplyList returns null for later replies on this connection.
        if(PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended) && ((ServerResponseImpl)outputStream).replyHasInitialContexts()) {
          setPostInitialReplyContexts();
        }
      }
    } catch (Exception ex) {
      ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex);
      requestEnds();
      outputStream.releaseBuffer();
      try {
        outputStream.close();
      } catch (java.io.IOException ex2) {
        if(ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex2);
        }
      }
      return;
    }

    try {
      outputStream.close();
    } catch (java.io.IOException ex) {
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exception(4104L, this, "doWork:%C%", ex);
      }
    }

    if(ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "doWork:%C%");
    }
  }

  /**
   * Chooses the LocateReply status. A readdressing need comes first. Then the direct plugin is
   * asked, and then the request handler. No location means the object is here, and a location
   * means forward. A SystemException on GIOP 1.2 or later becomes a system-exception reply
   * carrying the exception. Any other failure, or any failure on an older version, becomes
   * UNKNOWN_OBJECT. The body after the header is the exception, the addressing disposition, or the
   * forward IOR.
   */
  private IIOPOutputStream doLocateRequestWork(RequestHandler requestHandler, IIOPInputStream inputStream, Message message) {
    LocateReplyMessage locateReplyMessage;
    SystemException ex = null;
    LocateRequestMessage locateRequestMessage = (LocateRequestMessage) message;
    int requestId = message.getRequestId();
    IOR location = null;

    if (locateRequestMessage.needsReAddressing()) {
      // LOC_NEEDS_ADDRESSING_MODE
      locateReplyMessage = new LocateReplyMessage(requestId, 5, message.getGIOPMajor(), message.getGIOPMinor());
    } else {
      try {
        // did the direct plugin indicate we should do something?
        if (this.lsdPlugin != null) {
          // ask the direct plugin what to do with this request
          if (this.lsdPlugin instanceof LSDPlugin_02) {
            location = ((LSDPlugin_02) this.lsdPlugin).getDirectIOR(locateRequestMessage.getObjectKeyObject(), this.transportConnection.getRemoteHost(), this.transportConnection
                .getRemotePort());
          } else {
            // v1 of interface, only passing the object key bytes
            location = this.lsdPlugin.getDirectIOR(locateRequestMessage.getObjectKeyObject().getBytes(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
          }
        }
        // otherwise ask the request handler
        if (location == null) {
          location = requestHandler.locate(locateRequestMessage.getObjectKeyObject());
        }
        if (location == null) {
          // OBJECT_HERE
          locateReplyMessage = new LocateReplyMessage(requestId, 1, message.getGIOPMajor(), message.getGIOPMinor());
        } else {
          // OBJECT_FORWARD
          locateReplyMessage = new LocateReplyMessage(requestId, 2, message.getGIOPMajor(), message.getGIOPMinor());
        }
      } catch (Exception es) {
        ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:%C%", es);
        // if Exception is a SystemException, then the exception is to be 
        // returned really
        if (es instanceof SystemException && !message.preGIOP12()) {
          ex = (SystemException) es;
          // LOC_SYSTEM_EXCEPTION
          locateReplyMessage = new LocateReplyMessage(requestId, 4, message.getGIOPMajor(), message.getGIOPMinor());
        } else {
          // UNKNOWN_OBJECT
          locateReplyMessage = new LocateReplyMessage(requestId, 0, message.getGIOPMajor(), message.getGIOPMinor());
        }
      }
    }
    // The reply uses the request's GIOP version so its header and body match what the client sent.
    IIOPOutputStream locateReplyStream = new IIOPOutputStream(inputStream.getConnection().getORB(), inputStream.getConnection(), message.getGIOPMajor(), message.getGIOPMinor());
    locateReplyMessage.write(locateReplyStream);
    locateReplyStream.setMessage(locateReplyMessage);
    if (ex != null) {
      Utility.writeSystemException(ex, locateReplyStream);
    } else if (locateRequestMessage.needsReAddressing()) {
      locateReplyStream.write_short(addressingDisposition);
    } else {
      if (location != null) {
        location.write(locateReplyStream);
      }
    }
    return (locateReplyStream);
  }

  /**
   * One step of the reader loop: frame one message and dispatch it. An IOException while framing
   * aborts the connection and returns normally. Any other Exception or Error aborts the
   * connection, ignoring failures of the abort itself, and is rethrown to the caller.
   */
  public void doReaderWorkOnce() throws java.lang.Exception {
    try {
      IIOPInputStream msg = null;
      try {
        msg = createInputStream();
      } catch (IOException e) {
        if(ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this, "doReaderWorkOnce:%C%", "IOException [" + e + "]" + " for " + this);
        }
        purge_calls(CONN_ABORT);
      }
      if (msg != null) {
        processInput(msg);
      }
    } catch (ThreadDeath death) {
      throw death;
    } catch (Error er) {
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:%C%", er.toString(), er);
      }
      try {
        purge_calls(CONN_ABORT);
      } catch (Throwable e2) {
      }
      throw er;
    } catch (Exception ex) {
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:%C%", ex);
      }
      try {
        purge_calls(CONN_ABORT);
      } catch (Throwable e3) {
      }
      throw ex;
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.getClass().getName()).append('@').append(Integer.toHexString(hashCode()));
    buffer.append(" timeStamp=" + timeStamp);
    buffer.append(" isServer=" + isServer);
    buffer.append(" state=" + state);
    buffer.append(" transportConnection=" + transportConnection);
    return buffer.toString();
  }

  /**
   * Blocks while OPENING; any other state than ESTABLISHED throws TRANSIENT with COMPLETED_NO, so
   * callers stop before writing anything.
   */
  private void checkEstablished() {
    waitForStateChange(OPENING);
    if (state != ESTABLISHED) {
      throw new TRANSIENT("Connection state: " + state, 1229124359, CompletionStatus.COMPLETED_NO);
    }
  }

  public TransportConnection getTransportConnection() {
    checkEstablished();
    return transportConnection;
  }

  public String getConnectionParameterString() {
    checkEstablished();
    if (transportConnection != null) {
      return transportConnection.getConnectionParameterString();
    } else {
      return "";
    }
  }

  public Object getConnectionData() {
    checkEstablished();
    if (transportConnection != null) {
      return transportConnection.getConnectionData();
    } else {
      return null;
    }
  }

  /**
   * Built once and then cached. It goes through getConnectionParameterString, so the first call
   * can block while the connection is still OPENING.
   */
  private String getConnectionString() {
    if (connectionString == null) {
      // built from the ORB load time, the ORB instance number and the
      // connection parameters
      connectionString = "P=" + ORB.orbLoadTime + ":" + "O=" + orb.thisInstanceNumber + ":" + getConnectionParameterString();
    }
    return connectionString;
  }

  /**
   * -1 means no partner version has been received yet.
   */
  private short partnerMajor = -1;
  private short partnerMinor = -1;
  private short partnerExtended = -1;

  /**
   * The first caller stores all three values inside the lock; the second check stops two racing
   * callers from both storing. Later calls with different values are only traced, and the stored
   * version never changes.
   */
  public void setPartnerVersion(short inpartnerMajor, short inpartnerMinor, short inpartnerExtended) {
    if(partnerMajor == -1) {
      synchronized (this) {
        if(partnerMajor == -1) {
          partnerMajor = inpartnerMajor;
          partnerMinor = inpartnerMinor;
          partnerExtended = inpartnerExtended;
          if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "setPartnerVersion:%C%", "partnerVersion set to 0x" + Integer.toHexString(partnerMajor) + ":" + partnerMinor + ":" + Integer.toHexString(partnerExtended));
          }
          return;
        }
      }
    }
    if(partnerMajor != inpartnerMajor || partnerMinor != inpartnerMinor || partnerExtended != inpartnerExtended) {
      ORBRas.orbTrcLogger.trace(4112L, this, "setPartnerVersion:%C%", "PartnerVersion conflict: received 0x" + Integer.toHexString(inpartnerMajor) + ":" + inpartnerMinor + ":" + Integer.toHexString(inpartnerExtended) + ". Already set to 0x" + Integer.toHexString(partnerMajor) + ":" + partnerMinor + ":" + Integer.toHexString(partnerExtended));
    }
  }

  /**
   * The lock is taken only while the version is still unset, so a reader racing with
   * setPartnerVersion waits for its block to finish.
   */
  public short getPartnerMajor() {
    if(partnerMajor == -1) {
      synchronized (this) {
        return partnerMajor;
      }
    } else {
      return partnerMajor;
    }
  }

  public short getPartnerMinor() {
    if(partnerMajor == -1) {
      synchronized (this) {
        return partnerMinor;
      }
    } else {
      return partnerMinor;
    }
  }

  public short getPartnerExtended() {
    if(partnerMajor == -1) {
      synchronized (this) {
        return partnerExtended;
      }
    } else {
      return partnerExtended;
    }
  }
  
  /**
   * 0 means not yet set; the first nonzero value passed to setStreamFormatVersion is kept, and
   * later different values are only traced.
   */
  private byte streamFormatVersion = 0;
  public byte getStreamFormatVersion() {
    return streamFormatVersion;
  }
  public void setStreamFormatVersion(byte flavour) {
    if(streamFormatVersion == 0) {
      streamFormatVersion = flavour;
      if(ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:%C%", "streamFormatVersion=" + flavour);
      }
    } else if(streamFormatVersion != flavour) {
      ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:%C%", "StreamFormatVersion conflict: received=" + flavour + ", already set=" + streamFormatVersion);
    }
  }
}
