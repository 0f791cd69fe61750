/*
 * Checks GIOP header and body encoding without a network: each message is written into an
 * IIOPOutputStream that has no connection, turned into bytes, parsed by Message.createMessage and
 * read back through an IIOPInputStream. One test loops over both byte orders and GIOP 1.0 to 1.2,
 * covering the request, reply, locate and header-only message kinds. The other test feeds damaged
 * headers to createMessage.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Utility;
import java.util.Arrays;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * Each GIOP message type written by IIOPOutputStream and read back through Message.createMessage
 * and IIOPInputStream, for GIOP 1.0, 1.1 and 1.2 in both byte orders.
 */
public class MessageTest {
  private final com.ibm.CORBA.iiop.ORB orb = new com.ibm.CORBA.iiop.ORB();
  /**
   * Three-byte object key shared by the requests and the target IOR, so each key read back can be
   * compared with it.
   */
  private static final byte[] KEY = { 1, 2, 3 };

  /**
   * Writes only the header, and the caller appends the body to the returned stream.
   */
  private IIOPOutputStream out(Message m) {
    IIOPOutputStream out = new IIOPOutputStream(orb, null, m.major, m.minor);
    m.write(out);
    out.setMessage(m);
    return out;
  }

  private IIOPInputStream in(IIOPOutputStream out) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    out.writeTo(bytes);
    byte[] b = bytes.toByteArray();
    Message m = Message.createMessage(b, 0);
    // The parsed size counts the whole message, header included, and must equal the number of
    // bytes written.
    assertEquals(b.length, m.getSize());
    // The header's byte-order flag follows the ORB's littleEndian setting at write time.
    assertEquals(orb.littleEndian, m.isLittleEndian());
    return new IIOPInputStream(null, b, m, 0);
  }

  @Test
  public void everyTypeRoundTripsInEachVersionAndByteOrder() throws Exception {
    for (boolean little : new boolean[] { false, true }) {
      // Setting this field changes the byte order of every stream made afterwards.
      orb.littleEndian = little;
      for (byte minor = 0; minor <= 2; minor++) {
        String at = "1." + minor + (little ? " LE" : " BE");
        IOR target = new IOR("IDL:T:1.0", "127.0.0.1", 900, KEY, null);

        ServiceContext[] sc = { orb.getPartnerServiceCtx() };
        IIOPOutputStream o = out(new RequestMessage(sc, 7, true, new ObjectKey(KEY), "echo", (byte) 1, minor));
        // A long, a double, narrow and wide strings and a wide char check alignment after each
        // header layout, as well as the char and wchar code sets.
        o.write_long(-42);
        o.write_double(1.5);
        o.write_string("h\u00e9");
        o.write_wstring("w\u20ac");
        o.write_wchar('\u03a9');
        IIOPInputStream i = in(o);
        RequestMessage rq = (RequestMessage) i.getMessage();
        assertEquals(at, 7, rq.getRequestId());
        assertEquals(at, "echo", rq.getOperation());
        assertTrue(at, rq.isResponseExpected());
        assertArrayEquals(at, KEY, rq.getObjectKeyObject().getBytes());
        assertArrayEquals(at, sc[0].data, rq.getServiceContexts()[0].data);
        assertEquals(at, -42, i.read_long());
        assertEquals(at, 1.5, i.read_double(), 0);
        assertEquals(at, "h\u00e9", i.read_string());
        assertEquals(at, "w\u20ac", i.read_wstring());
        assertEquals(at, '\u03a9', i.read_wchar());
        // The body has been fully read, so one more read past the end must fail with MARSHAL.
        try {
          i.read_octet();
          fail(at);
        } catch (MARSHAL expected) {
        }

        o = out(new ReplyMessage(null, 8, 0, (byte) 1, minor));
        o.write_longlong(Long.MIN_VALUE + 3);
        i = in(o);
        assertEquals(at, 8, i.getMessage().getRequestId());
        assertEquals(at, 0, ((ReplyMessage) i.getMessage()).getReplyStatus());
        assertEquals(at, Long.MIN_VALUE + 3, i.read_longlong());

        // Status 2: the system exception body is decoded with the header and keeps its class,
        // minor code and completion status.
        o = out(new ReplyMessage(null, 9, 2, (byte) 1, minor));
        Utility.writeSystemException(new BAD_OPERATION("x", 5, CompletionStatus.COMPLETED_YES), o);
        SystemException se = ((ReplyMessage) in(o).getMessage()).getSystemException();
        assertEquals(at, BAD_OPERATION.class, se.getClass());
        assertEquals(at, 5, se.minor);
        assertEquals(at, CompletionStatus.COMPLETED_YES, se.completed);

        o = out(new ReplyMessage(null, 10, 1, (byte) 1, minor));
        // Status 1: the header read peeks at this id and leaves it in place, so it can be read
        // again.
        o.write_string("IDL:My/Ex:1.0");
        i = in(o);
        assertEquals(at, "IDL:My/Ex:1.0", ((ReplyMessage) i.getMessage()).getExceptionId());
        assertEquals(at, "IDL:My/Ex:1.0", i.read_string());

        // The ProfileAddr and ReferenceAddr target forms exist only from GIOP 1.2, so earlier
        // versions try disposition 0 alone.
        for (short disp = 0; disp <= (minor == 2 ? 2 : 0); disp++) {
          i = in(out(new LocateRequestMessage(11, target, (byte) 1, minor, disp)));
          assertEquals(at, 11, i.getMessage().getRequestId());
          assertArrayEquals(at + " disposition " + disp, KEY,
              ((LocateRequestMessage) i.getMessage()).getObjectKeyObject().getBytes());
        }

        // Locate reply status 2 carries a forward IOR as its body, status 4 a system exception and
        // status 5 an addressing disposition.
        o = out(new LocateReplyMessage(12, 2, (byte) 1, minor));
        target.write(o);
        i = in(o);
        assertEquals(at, 2, ((LocateReplyMessage) i.getMessage()).getLocateReplyStatus());
        IOR fwd = new IOR(orb);
        fwd.read(i);
        assertEquals(at, target, fwd);
        o = out(new LocateReplyMessage(13, 4, (byte) 1, minor));
        Utility.writeSystemException(new BAD_OPERATION("x", 6, CompletionStatus.COMPLETED_NO), o);
        assertEquals(at, 6, ((LocateReplyMessage) in(o).getMessage()).getSystemException().minor);
        o = out(new LocateReplyMessage(14, 5, (byte) 1, minor));
        o.write_short((short) 2);
        assertEquals(at, 2, ((LocateReplyMessage) in(o).getMessage()).getAddressingDisposition());

        // CancelRequest, CloseConnection, MessageError and Fragment; MessageError is built with
        // its own class.
        for (int type : new int[] { 2, 5, 6, 7 }) {
          Message m = type == 6 ? new MessageErrorMessage((byte) 1, minor) : new Message((byte) 1, minor);
          m.setType(type);
          m.requestId = 15;
          Message r = in(out(m)).getMessage();
          assertEquals(at, type, r.getType());
          // A request id travels only in CancelRequest and, from GIOP 1.2, in Fragment; the others
          // read back as 0.
          assertEquals(at, type == 2 || (type == 7 && minor == 2) ? 15 : 0, r.getRequestId());
          assertEquals(at, minor, r.getGIOPMinor());
          assertFalse(at, r.isFragmentToFollow());
        }
      }
    }
  }

  @Test
  public void badHeadersAreRefused() throws Exception {
    // A valid 12-byte GIOP 1.2 header with an empty body, so its size is 12.
    byte[] b = "GIOP\1\2\0\0\0\0\0\0".getBytes("ISO-8859-1");
    assertEquals(12, Message.createMessage(b, 0).getSize());
    // Each pair is an index and a new byte value: the first breaks the magic, the second raises
    // the major version to 2.
    for (int[] bad : new int[][] { { 0, 'X' }, { 4, 2 } }) {
      byte[] c = Arrays.copyOf(b, b.length);
      c[bad[0]] = (byte) bad[1];
      try {
        Message.createMessage(c, 0);
        fail();
      } catch (GIOPVersionException expected) {
      }
    }
    // An unknown message type is still parsed, and its type byte is returned as read.
    b[7] = 9;
    assertEquals(9, Message.createMessage(b, 0).getType());
  }
}
