package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.lang.reflect.Method;
import java.security.AccessController;

public abstract class AuthZInfo {

    private static Class cacheClass =
        (AuthZInfo.nullCacheClass == null) ? (AuthZInfo.nullCacheClass = classForName(decodeString(""))) : AuthZInfo.nullCacheClass;

    private static Method getter = null;
    private static Method releaser = null;

    private static Debug debug = new Debug();
    static Class nullCacheClass;

    /**
     * returns a reference to a space which can be used
     * to store and retrieve values from the 
     * Authorization context.
     */
    public static AuthZInfo getReference() {
        AuthZInfo info = null;
        try {
            if(cacheClass != null && getter != null) {
                info = (AuthZInfo) getter.invoke(null);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            info = NullCache.getReference();
        }
        return info;
    }

    public abstract Object get(Object key);

    public abstract Object put(Object key, Object value);

    public abstract void releaseReference();



    /**
     * Centralized way to retrieve a class from a name.
     * Throws a NoClassDefFoundError if the class cannot be found.
     */
    static Class classForName(String clsName) {
        Class cls = null;
        try {
            cls = Class.forName(clsName);
        }
        catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return cls;
    }






    static {
        try {
            String className = null;

            // read the configured cache class name
            className =  (String) AccessController.doPrivileged(new GetSystemPropertyAction());

            if(className != null) {
                // copy the name and load the class through the system class loader
                className = new String(className);
                ClassLoader loader = ClassLoader.getSystemClassLoader();

                AuthZInfo.cacheClass = (Class) AccessController.doPrivileged(new LoadClassAction(className, loader));
            }
        
            // retrieve the instance and prepare for repeated usage
            getter = (Method) AccessController.doPrivileged(new GetGetterMethodAction(cacheClass));
        }
        catch(Exception ex) {
            // if anything fails - invoke the null getter
            debug.out(Debug.OPTS_CAT_CONTEXT,ex.toString());
            AuthZInfo.cacheClass = (AuthZInfo.nullCacheClass == null) ? (AuthZInfo.nullCacheClass = classForName(decodeString(""))) : AuthZInfo.nullCacheClass;
            try {
                getter = (Method) AccessController.doPrivileged(new GetNullCacheGetterAction(cacheClass));
            }
            catch(Exception ex2) {
                debug.out(Debug.OPTS_CAT_CONTEXT,ex2.toString());
            }
        }
    }
private static String decodeString(String encodedString)
{
    char encoded[] = encodedString.toCharArray();
    int index = 0;
    // XOR every character with a repeating five-value key
    while(index < encoded.length)
    {
        char key;
        switch(index % 5)
        {
        case 0:
            key = '#';
            break;

        case 1:
            key = '}';
            break;

        case 2:
            key = '|';
            break;

        case 3:
            key = '2';
            break;

        default:
            key = '\177';
            break;
        }

        encoded[index] ^= key;
        index++;
    }

    return new String(encoded);
}
}
