import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.IOR;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerResponseImpl;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts a server ORB on 127.0.0.1 with a RequestHandler that echoes its string argument, sends it
 * one GIOP 1.2 request from a client ORB and prints the reply.
 * Usage: java -cp 002_rmi/target/classes:(glassfish-corba-omgapi jar) 002_rmi/example/EchoExample.java [text]
 */
public class EchoExample {
  public static void main(String[] args) throws Exception {
    RequestHandler echo = new RequestHandler() {
      public IIOPOutputStream process(ServerRequestImpl request) throws Throwable {
        String text = request.read_string();
        ServerResponseImpl reply = request.createResponse();
        reply.write_string("echo: " + text);
        return reply;
      }

      public com.ibm.CORBA.iiop.IOR locate(ObjectKey key) {
        return null;
      }
    };
    ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    new ORB().listen(listener, new ServerGIOP(echo));

    ORB client = new ORB();
    int port = listener.getLocalPort();
    IOR target = new IOR("IDL:Echo:1.0", "127.0.0.1", port, "echo".getBytes(), client.getCodeSetComponentInfo());
    Connection c = client.connect("127.0.0.1", port);
    IIOPOutputStream out = client.newOutputStream(c, (byte) 1, (byte) 2);
    RequestMessage m = new RequestMessage(c.getServiceContexts(target, (byte) 1, (byte) 2), 1, true,
        new ObjectKey("echo".getBytes()), "echo", (byte) 1, (byte) 2);
    m.write(out);
    out.setMessage(m);
    out.write_string(args.length > 0 ? args[0] : "hello");
    IIOPInputStream in = c.send(out, false);
    System.out.println("server " + listener.getLocalSocketAddress() + " replied: " + in.read_string());

    c.cleanUp();
    listener.close(); // the ORBs' threads are daemons: the JVM ends with main
  }
}
