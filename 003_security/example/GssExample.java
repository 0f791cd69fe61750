import com.ibm.security.jgss.GSSManagerImpl;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

/** Starts an initiator and an acceptor through GSSManagerImpl, passes the context tokens
  * between them, wraps a message on one side and prints it unwrapped on the other.
  * Usage: java -Djava.security.krb5.conf=krb5.conf -cp 003_security/target/classes
  *        003_security/example/GssExample.java service@host
  */
public class GssExample {

  public static void main(String[] args) throws Exception
  {
    GSSManager manager = new GSSManagerImpl();
    try
    {
      GSSName service = manager.createName(args[0], GSSName.NT_HOSTBASED_SERVICE);
      GSSContext initiator = manager.createContext(service, GSSManagerImpl.MECH_TYPE_KRB5, null,
          GSSContext.DEFAULT_LIFETIME);
      GSSContext acceptor = manager.createContext((org.ietf.jgss.GSSCredential) null);
      byte[] token = new byte[0];
      while (!initiator.isEstablished())
      {
        token = initiator.initSecContext(token, 0, token.length);
        if (token != null)
          token = acceptor.acceptSecContext(token, 0, token.length);
        if (token == null)
          token = new byte[0];
      }
      byte[] wrapped = initiator.wrap("hello".getBytes(), 0, 5, new MessageProp(0, true));
      System.out.println(new String(acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false))));
    }
    catch (GSSException e)
    {
      System.out.println("GSS failed: major " + e.getMajor() + " (" + e.getMajorString() + "), minor " + e.getMinor());
    }
  }
}
