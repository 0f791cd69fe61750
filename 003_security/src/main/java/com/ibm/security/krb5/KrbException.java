package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException
   extends Exception
{

   private int returnCode;
   private String message;
   private String className;
   private static final long serialVersionUID = 2128533996461728859L;
   
   /**
    * for use with derived classes only
    */
   protected KrbException(String className_, int rc)
   {
      this(rc);
      if (className_ != null)
         className = className_;
   }

   /**
    * for use with derived classes only
    */
   protected KrbException(String className_, String key, Object[] args)
   {
      this(key,args);
      if (className_ != null)
         className = className_;
   }

   /**
    * for use with derived classes only
    */
   protected KrbException(String className_, int rc, String key, Object[] args)
   {
      this(rc,key,args);
      if (className_ != null)
         className = className_;
   }
   
   /**
    * for use with derived classes only
    */
   protected KrbException(String className_, String msg, boolean isMessage)
   {
      this(msg,isMessage);
      if (className_ != null)
         className = className_;
   }

   /**
    * This constructs an error report with a specific message
    *
    * @param key a key into the exception PropertyResource for retrieving the message
    * @param args optional arguments for formatting the message string
    * @see I18NResource
    */
   public KrbException(String key, Object[] args)
   {
      className = unscramble("");
      if (key != null)
      {
         PropertyResource rb = PropertyResource.getExceptionInstance();
         if (args != null)
            message = rb.getFormattedString(key, args);
         else
            message = rb.getString(key);
      }
   }

   /**
    * This contructs an error report with a specific error code.
    *
    * @param e the error code.
    */
   public KrbException(int e)
   {
      className = unscramble("");
      returnCode = e;
      message = KrbException.errorMessage(e);
   }

   /**
    * This contructs an error report with a specific error code.
    *
    * @param e the error code
    * @param key a key into the exception PropertyResource for retrieving the message
    * @param args optional arguments for formatting the message string
    * @see I18NResource
    */
   public KrbException(int e, String key, Object[] args)
   {
      this(key,args);
      returnCode = e;
   }
   
   /**
    * This contructs an error report with a specific error code.
    *
    * @param e the error code
    * @param m the error message, or a key into the exception PropertyResource
    * @param isMessage if true, m is used as the message itself; otherwise it is looked up
    * @see I18NResource
    */
   public KrbException(int e, String m, boolean isMessage)
   {
      className = unscramble("");
      if (isMessage)
         message = m;
      else
         message = PropertyResource.getExceptionInstance().getString(m);
      returnCode = e;
   }

   /**
    * This contructs an error report with a specific message
    *
    * @param m the message, or a key into the exception PropertyResource
    * @param isMessage if true, m is used as the message itself; otherwise it is looked up
    * @see I18NResource
    */
   public KrbException(String m, boolean isMessage)
   {
      className = unscramble("");
      if (isMessage)
         message = m;
      else
         message = PropertyResource.getExceptionInstance().getString(m);
   }
   
   /**
    * This constructs an error report with a specific message
    *
    * @param key a key into some resource file for retrieving the message
    * @param args optional arguments for formatting the message string
    * @param caresource the resource the key is looked up in
    * @see I18NResource
    */
   public KrbException(String key, Object[] args, I18NResource caresource)
   {
      className = unscramble("");
      if (key == null || caresource == null)
      {
         return;
      }

      if (args != null)
         message = caresource.getFormattedString(key, args);
      else
         message = caresource.getString(key);
   }

   /**
    * This contructs an error report with a specific error code.
    *
    * @param e the error code
    * @param key a key into some resource file for retrieving the message
    * @param args optional arguments for formatting the message string
    * @param caresource the resource the key is looked up in
    * @see I18NResource
    */
   public KrbException(int e, String key, Object[] args, I18NResource caresource)
   {
      this(key,args,caresource);
      returnCode = e;
   }

   /**
    * Returns the error code.
    *
    * @return the error code.
    */
   public int returnCode()
   {
      return returnCode;
   }

   /**
    * Returns the error message associated with the error code.
    *
    * @return the error message associated with the error code.
    */
   public String returnCodeMessage()
   {
      return KrbException.errorMessage(returnCode);
   }

   /**
    * translate a KRB-ERROR code into a message string
    *
    * @param code the error code.
    * @return the message string.
    */
   public static String errorMessage(int code)
   {
      String s = null;
      PropertyResource rb = PropertyResource.getExceptionInstance();
      String key = Krb5.getErrorMessageKey(code);
      if (key != null)
         s = rb.getString(key);
      return s;
   }

   /**
    * returns the class name and error code as a single string.
    *
    * @return the class name and error code as a single string.
    */
   public String toString()
   {
      PropertyResource rb = PropertyResource.getGeneralInstance();
      if (message != null)
         return rb.getFormattedString(unscramble(""), new Object[] {className,new Integer(returnCode), message});
      else
         return rb.getFormattedString(unscramble(""), new Object[] {className,new Integer(returnCode)});
   }
   
   /**
    * Returns the same text as toString().
    */
   public String getMessage()
   {
      return toString();
   }
   
   
   // decodes each character with a five-value XOR key
   private static String unscramble(String data)
   {
      char buf[] = data.toCharArray();
      int j = buf.length;
      int i = 0;
      while (i < j) {
         int masks;
         switch (i % 5) {
            case 0: masks = 68; break;
            case 1: masks = 17; break;
            case 2: masks = 26; break;
            case 3: masks = 90; break;
            default: masks = 72; break;
         }
         buf[i] ^= masks;
         i++;
      }
      return new String(buf);
   }
}
