/*
 * Runs a client ORB and a server ORB against each other over the loopback address, with one
 * request handler that echoes, throws, blocks or answers locate requests depending on the
 * operation name or object key. Each test opens a connection and sends hand-built requests, locate
 * requests, a CancelRequest or raw GIOP bytes. It then checks what comes back or what reaches the
 * wire. Server-side results reach the test thread through the seen queue and the serverConn field,
 * and the gate latch holds a wait call until a test releases it. Exceptions escaping any thread
 * are collected by the default handler that start installs, and stop requires that list to be
 * empty.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * A client and a server ORB over 127.0.0.1, and raw sockets standing in for a misbehaving peer.
 */
public class ConnectionTest {
  private final com.ibm.CORBA.iiop.ORB server = new com.ibm.CORBA.iiop.ORB();
  private final com.ibm.CORBA.iiop.ORB client = new com.ibm.CORBA.iiop.ORB();
  /**
   * Operations the handler has finished reading, in order, plus "cancelled" when a read was cut
   * short; tests poll it with a timeout because the handler runs on a server worker thread.
   */
  private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
  /**
   * Filled from any thread by the default uncaught exception handler; stop fails the test unless
   * it is still empty.
   */
  private final List<Throwable> uncaught = new ArrayList<Throwable>();
  /**
   * Holds an operation named wait inside the handler until a test, or stop, counts it down.
   */
  private final CountDownLatch gate = new CountDownLatch(1);
  /**
   * Set by the handler to the server end of the connection it is serving; volatile because a
   * server thread writes it while the test thread polls it.
   */
  private volatile Connection serverConn;
  private ServerSocket listener;
  private IOR target;
  private IOR forward;
  /**
   * Request ids start at 1 and only grow within a test, so each reply or locate reply can match
   * only its own caller.
   */
  private int nextId = 1;

  /**
   * fail throws a CORBA system exception, boom throws a plain runtime exception and wait blocks on
   * the gate; any operation that gets past these reads a length-prefixed byte array and writes the
   * same length and bytes back in a NO_EXCEPTION reply.
   */
  private final RequestHandler echo = new RequestHandler() {
    public IIOPOutputStream process(ServerRequestImpl r) throws Throwable {
      serverConn = r.getConnection();
      String op = ((RequestMessage) r.getMessage()).getOperation();
      if (op.equals("fail")) {
        throw new BAD_OPERATION("no", 5, CompletionStatus.COMPLETED_NO);
      } else if (op.equals("boom")) {
        throw new IllegalStateException("boom");
      } else if (op.equals("wait")) {
        gate.await();
      }
      byte[] data;
      try {
        data = new byte[r.read_ulong()];
        r.read_octet_array(data, 0, data.length);
      } catch (CancelRequestException e) {
        // A CancelRequest for this request makes the read of the bytes not yet received throw; the
        // handler records that and rethrows.
        seen.add("cancelled");
        throw e;
      }
      // Recorded only after the whole argument was read, so a oneway shows up here even though its
      // caller gets nothing back.
      seen.add(op);
      ServerResponseImpl out = r.createResponse();
      out.write_ulong(data.length);
      out.write_octet_array(data, 0, data.length);
      return out;
    }

    // Key fwd answers with the forward IOR, key here answers null for an object found, and every
    // other key throws OBJECT_NOT_EXIST.
    public com.ibm.CORBA.iiop.IOR locate(ObjectKey key) {
      String k = new String(key.getBytes());
      if (k.equals("fwd")) {
        return forward;
      } else if (!k.equals("here")) {
        throw new OBJECT_NOT_EXIST();
      }
      return null;
    }
  };

  @Before
  public void start() throws Exception {
    // Collects exceptions from ORB reader and worker threads as well as from threads the tests
    // start.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    // Port 0 lets the system choose a free port; the socket binds to the loopback address only.
    listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    server.listen(listener, new ServerGIOP(echo));
    // The target carries the client's own code set component, so both sides share code sets.
    target = new IOR("IDL:Echo:1.0", "127.0.0.1", listener.getLocalPort(), "here".getBytes(), client.getCodeSetComponentInfo());
    // Port 1 is never dialled; this IOR is only returned by locate and compared by value.
    forward = new IOR("IDL:Echo:1.0", "127.0.0.1", 1, "there".getBytes(), null);
  }

  @After
  public void stop() throws Exception {
    // Releases a handler still blocked on wait so its thread can end before the uncaught-exception
    // check.
    gate.countDown();
    listener.close();
    // Gives other threads time to pass any late exception to the collector before the check.
    Thread.sleep(100);
    Thread.setDefaultUncaughtExceptionHandler(null);
    assertEquals("[]", uncaught.toString());
  }

  private Connection connect() throws Exception {
    return client.connect("127.0.0.1", listener.getLocalPort());
  }

  /**
   * Writes a request with the data as its argument and sends it; null for a oneway.
   */
  private IIOPInputStream call(Connection c, String op, byte[] data, boolean twoWay, byte minor) {
    // Header and body are written in GIOP 1.minor, and the connection supplies the service
    // contexts it sends to this target.
    IIOPOutputStream out = client.newOutputStream(c, (byte) 1, minor);
    RequestMessage m = new RequestMessage(c.getServiceContexts(target, (byte) 1, minor), nextId++, twoWay,
        new ObjectKey("here".getBytes()), op, (byte) 1, minor);
    m.write(out);
    out.setMessage(m);
    out.write_ulong(data.length);
    out.write_octet_array(data, 0, data.length);
    // The second argument is true for a oneway, which gets no reply stream back.
    return c.send(out, !twoWay);
  }

  private static byte[] result(IIOPInputStream in) {
    // Status 0 is NO_EXCEPTION, and the body then holds the length and bytes the handler wrote.
    assertEquals(0, ((ReplyMessage) in.getMessage()).getReplyStatus());
    byte[] b = new byte[in.read_ulong()];
    in.read_octet_array(b, 0, b.length);
    return b;
  }

  @Test
  public void requestGetsItsReplyAndOnewayGetsNone() throws Exception {
    // Minors 0, 1 and 2 exercise the three request header layouts, each on a fresh connection.
    for (byte minor = 0; minor <= 2; minor++) {
      Connection c = connect();
      // A new connection reports busy until its first reply has come back.
      assertTrue(c.isBusy());
      assertArrayEquals("hi".getBytes(), result(call(c, "echo", "hi".getBytes(), true, minor)));
      assertFalse(c.isBusy());
      // Values the server took from the partner version and code set service contexts in
      // runInterceptors.
      assertEquals(20, serverConn.getPartnerMajor());
      assertEquals(CodeSetComponentInfo.UTF_16, serverConn.getWCharCodeSet());
      assertNull(call(c, "ow", new byte[1], false, minor));
      // The echo call was answered before the oneway was sent, so the queue holds them in this
      // order.
      assertEquals("echo", seen.poll(5, TimeUnit.SECONDS));
      assertEquals("ow", seen.poll(5, TimeUnit.SECONDS));
    }
    // a target with no code set in common gets its request without a code set context
    target = new IOR("IDL:Echo:1.0", "127.0.0.1", listener.getLocalPort(), "here".getBytes(),
        new CodeSetComponentInfo(0x00020001, new int[0], 0x00020002, new int[0]));
    assertArrayEquals("hi".getBytes(), result(call(connect(), "echo", "hi".getBytes(), true, (byte) 2)));
  }

  @Test
  public void handlerExceptionsComeBackAsSystemExceptionReplies() throws Exception {
    Connection c = connect();
    // The system exception is decoded together with the reply header and keeps the class and minor
    // code the handler threw.
    ReplyMessage r = (ReplyMessage) call(c, "fail", new byte[0], true, (byte) 2).getMessage();
    assertEquals(2, r.getReplyStatus());
    assertEquals(BAD_OPERATION.class, r.getSystemException().getClass());
    assertEquals(5, r.getSystemException().minor);
    r = (ReplyMessage) call(c, "boom", new byte[0], true, (byte) 1).getMessage();
    // A non-CORBA exception from the handler reaches the client as UNKNOWN, here over GIOP 1.1.
    assertEquals(UNKNOWN.class, r.getSystemException().getClass());
  }

  @Test
  public void locateFindsForwardsAndFails() throws Exception {
    Connection c = connect();
    // Arguments after the id are the target, the GIOP major and minor, and the addressing
    // disposition; null means the object is at the target.
    assertNull(c.locate(nextId++, target, (byte) 1, (byte) 2, (short) 0));
    IOR fwdTarget = new IOR("IDL:Echo:1.0", "127.0.0.1", 2, "fwd".getBytes(), null);
    assertEquals(forward, c.locate(nextId++, fwdTarget, (byte) 1, (byte) 1, (short) 0));
    IOR gone = new IOR("IDL:Echo:1.0", "127.0.0.1", 2, "gone".getBytes(), null);
    try {
      c.locate(nextId++, gone, (byte) 1, (byte) 2, (short) 2);
      fail();
    } catch (OBJECT_NOT_EXIST expected) {
      assertEquals(0, expected.minor); // the handler's own exception, sent as LOC_SYSTEM_EXCEPTION
    }
    try {
      c.locate(nextId++, gone, (byte) 1, (byte) 0, (short) 0);
      fail();
    } catch (OBJECT_NOT_EXIST expected) {
      assertEquals(1229126657, expected.minor); // UNKNOWN_OBJECT before GIOP 1.2
    }
  }

  @Test
  public void bigMessagesTravelInFragmentsAndACancelStopsOne() throws Exception {
    // A 64-byte buffer makes the 3000-byte argument and reply travel as a Request or Reply
    // followed by many Fragments.
    server.bufferSize = 64;
    client.bufferSize = 64;
    Connection c = connect();
    byte[] big = new byte[3000];
    for (int i = 0; i < big.length; i++) {
      // The pattern changes from byte to byte, so a lost, doubled or reordered fragment changes
      // the echoed bytes.
      big[i] = (byte) (i * 7);
    }
    assertArrayEquals(big, result(call(c, "echo", big, true, (byte) 2)));

    // A second request whose body promises 3000 bytes but holds only 100, so the server handler is
    // left waiting for the rest.
    IIOPOutputStream out = client.newOutputStream(c, (byte) 1, (byte) 2);
    int id = nextId++;
    RequestMessage m = new RequestMessage(null, id, true, new ObjectKey("here".getBytes()), "echo", (byte) 1, (byte) 2);
    m.write(out);
    out.setMessage(m);
    out.write_ulong(big.length);
    out.write_octet_array(big, 0, 100);
    // Type 2 is CancelRequest, and it carries the id of the unfinished request.
    Message cancel = new Message((byte) 1, (byte) 2);
    cancel.setType(2);
    cancel.requestId = id;
    IIOPOutputStream cs = client.newOutputStream(c, (byte) 1, (byte) 2);
    cancel.write(cs);
    cs.setMessage(cancel);
    c.sendFragment(cs, id, 2, false);
    // This echo comes from the earlier, complete big call, and the cancelled request shows up
    // after it.
    assertEquals("echo", seen.poll(5, TimeUnit.SECONDS));
    assertEquals("cancelled", seen.poll(5, TimeUnit.SECONDS));
    // The connection still carries ordinary calls after the cancel.
    assertArrayEquals("after".getBytes(), result(call(c, "echo", "after".getBytes(), true, (byte) 2)));

    // A bare server socket lets the test read exactly the bytes the client puts on the wire.
    ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Connection toRaw = client.connect("127.0.0.1", raw.getLocalPort());
    Socket peer = raw.accept();
    // Sent as a oneway on its own thread, because the bare socket never replies.
    new Thread(() -> call(toRaw, "echo", big, false, (byte) 2)).start();
    Message h;
    int n = 0;
    do { // on the wire: a Request, then Fragments of at most 64 bytes, all but the last a multiple of 8
      byte[] b = readMessage(peer.getInputStream());
      h = Message.createMessage(b, 0);
      assertEquals(n == 0 ? 0 : 7, h.getType());
      assertTrue(n == 0 || b.length <= 64);
      assertTrue(!h.isFragmentToFollow() || b.length % 8 == 0);
      n++;
    } while (h.isFragmentToFollow());
    // 3000 / 64 is 46, so more than 46 messages shows that the body really was split at 64 bytes.
    assertTrue(n > 3000 / 64);
    peer.close();
    raw.close();
  }

  @Test
  public void cacheCallsAndCloseConnection() throws Exception {
    Connection c = connect();
    Connection d = connect();
    // c is stamped first and is therefore the more stale of the two; compared with null it also
    // counts as more stale.
    c.updateTimeStamp();
    d.updateTimeStamp();
    assertTrue(c.isMoreStaleThan(d));
    assertFalse(d.isMoreStaleThan(c));
    assertTrue(c.isMoreStaleThan(null));
    FutureTask<IIOPInputStream> pending = new FutureTask<IIOPInputStream>(() -> call(c, "wait", new byte[0], true, (byte) 2));
    new Thread(pending).start();
    // The handler sets serverConn before blocking on the gate, so this loop waits until the
    // request is inside the handler.
    while (serverConn == null) {
      Thread.sleep(10);
    }
    assertTrue(serverConn.isBusy());
    try {
      // cleanUp refuses while the server end still owes a reply.
      serverConn.cleanUp();
      fail();
    } catch (Exception busy) {
      assertEquals("Connection is busy", busy.getMessage());
    }
    gate.countDown();
    result(pending.get(5, TimeUnit.SECONDS));
    // Gives the server time to send the reply and mark itself idle before the next check.
    Thread.sleep(100);
    assertFalse(serverConn.isBusy());
    serverConn.cleanUp(); // sends CloseConnection
    assertTrue(serverConn.isClosed());
    try {
      // Polls for up to 100 × 50 ms, 5 seconds, until the client has acted on the CloseConnection
      // and refuses its transport with TRANSIENT.
      for (int i = 0; i < 100; i++) {
        c.getTransportConnection();
        Thread.sleep(50);
      }
      fail("still open");
    } catch (TRANSIENT closed) {
      assertEquals("Connection state: 7", closed.getMessage());
    }
  }

  /**
   * The 12-byte GIOP header gives the message size, which here includes the header, so the buffer
   * is that size and the rest is read after the header.
   */
  private static byte[] readMessage(InputStream in) throws Exception {
    byte[] h = new byte[12];
    new DataInputStream(in).readFully(h);
    byte[] b = new byte[Message.createMessage(h, 0).getSize()];
    System.arraycopy(h, 0, b, 0, 12);
    new DataInputStream(in).readFully(b, 12, b.length - 12);
    return b;
  }

  @Test
  public void aPeerThatClosesErrsOrDropsFailsTheWaitingCaller() throws Exception {
    // Each case pairs the peer's answer with the completion status the failed caller must see:
    // message type 5 CloseConnection, message type 6 MessageError, or -1 to drop the socket.
    Object[][] cases = { { 5, CompletionStatus.COMPLETED_NO }, { 6, CompletionStatus.COMPLETED_MAYBE },
        { -1, CompletionStatus.COMPLETED_MAYBE } };
    for (Object[] k : cases) {
      ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Connection c = client.connect("127.0.0.1", raw.getLocalPort());
      Socket peer = raw.accept();
      FutureTask<IIOPInputStream> pending = new FutureTask<IIOPInputStream>(() -> call(c, "x", new byte[0], true, (byte) 2));
      new Thread(pending).start();
      // Reads the whole request first, so the peer answers only after the caller is waiting.
      readMessage(peer.getInputStream());
      if ((Integer) k[0] < 0) {
        peer.close();
      } else {
        // A 12-byte big-endian GIOP 1.2 header of the case's type with a zero body size.
        peer.getOutputStream().write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, (byte) (int) (Integer) k[0], 0, 0, 0, 0 });
      }
      try {
        pending.get(5, TimeUnit.SECONDS);
        fail();
      } catch (java.util.concurrent.ExecutionException e) {
        assertEquals(COMM_FAILURE.class, e.getCause().getClass());
        assertEquals(k[1], ((COMM_FAILURE) e.getCause()).completed);
      }
      // The failure clears the busy state, as a normal reply does.
      assertFalse(c.isBusy());
      peer.close();
      raw.close();
    }
  }

  @Test
  public void aBadHeaderIsAnsweredWithMessageError() throws Exception {
    // A header with version 1.3 and a header with a wrong magic.
    for (String bad : new String[] { "GIOP\1\3\0\0\0\0\0\0", "GIOX\1\2\0\0\0\0\0\0" }) {
      Socket s = new Socket("127.0.0.1", listener.getLocalPort());
      s.getOutputStream().write(bad.getBytes("ISO-8859-1"));
      Message m = Message.createMessage(readMessage(s.getInputStream()), 0);
      // Type 6 is MessageError, sent in GIOP 1.2; the server then closes the socket, so read
      // returns -1.
      assertEquals(6, m.getType());
      assertEquals(2, m.getGIOPMinor());
      assertEquals(-1, s.getInputStream().read());
      s.close();
    }
  }
}
