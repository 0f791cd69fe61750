/*
 * Logs a user in through JAAS with Krb5LoginModule as the one required module, then prints the
 * resulting Subject or the login failure. An inline Configuration stands in for a configuration
 * file, and the callback handler answers the module's name and password prompts from the command
 * line. The LoginContext ties both to a new Subject, and logout runs only after a successful
 * login.
 */
import com.ibm.security.auth.module.Krb5LoginModule;

import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** Logs a user in through Krb5LoginModule under JAAS and prints the Subject.
  * Usage: java -Djava.security.krb5.conf=krb5.conf -cp 003_security/target/classes
  *        003_security/example/LoginExample.java user password
  */
public class LoginExample {

  public static void main(String[] args) throws Exception
  {
    // Returns the same single entry whatever application name is asked for. The empty option map
    // leaves the module at its default options.
    Configuration config = new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name)
      {
        return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
      }
    };
    // args[0] is the user name and args[1] the password; with fewer arguments the matching
    // callback throws ArrayIndexOutOfBoundsException. Any other callback type is rejected.
    CallbackHandler handler = (Callback[] callbacks) -> {
      for (Callback cb : callbacks)
      {
        if (cb instanceof NameCallback)
          ((NameCallback) cb).setName(args[0]);
        else if (cb instanceof PasswordCallback)
          ((PasswordCallback) cb).setPassword(args[1].toCharArray());
        else
          throw new UnsupportedCallbackException(cb);
      }
    };
    LoginContext lc = new LoginContext("LoginExample", new Subject(), handler, config);
    try
    {
      lc.login();
    }
    catch (LoginException e)
    {
      // On failure the method returns here, so logout is never called for a login that did not
      // succeed.
      System.out.println("login failed: " + e);
      return;
    }
    System.out.println(lc.getSubject());
    lc.logout();
  }
}
