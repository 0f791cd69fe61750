package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/** 
 * This class maintains an AuthenticatorCache which is used to store
 * authenticators recently received within the duration of the clock skew.   
 */
class AuthenticatorReplayCache {
    private static final HashMap caches = new HashMap();
	private static int clockSkew;
	static {
		try {
            clockSkew = Config.getInstance()
                .getDefaultIntValue(decryptString(""), decryptString(""));
            if (clockSkew == Integer.MIN_VALUE) {
                clockSkew = 300;
            }                    
        } catch (KrbException e) {
            clockSkew = 300;
        }
    }
	private String cacheName = null;
	private static Debug debug = new Debug();      

    // the head of the cache
    private int headIndex;

    // baseTime represents the beginning of the time window
    private long baseTime;

    // currentTime is needed in combination with the cleaner thread 
    private long currentTime;

    // cache size
    private int bucketCount;

    // time shift in milliseconds from which buckets are purged
    private int purgeThreshold;

    // duration of a hash map in milliseconds
    private int bucketDuration;

    // hash maps for the cache
    private HashMap[] buckets;

    private static CacheCleaner cleaner;

    static {
        boolean debug;
        try {
            debug = ((Boolean)AccessController.doPrivileged(
                new BooleanPropertyAction())).booleanValue();
        } catch (Exception e) {    
            debug = false;
        }         
        // the cleaner works on twice the clock skew
        cleaner = new CacheCleaner(clockSkew * 2);

        if (debug) {
            cleaner.disabled = true;
        } else {
		    cleaner.setPriority(Thread.currentThread().getPriority() - 1);
		    cleaner.setDaemon(true);
		    cleaner.start();
        }
    }
            
	private AuthenticatorReplayCache(String name) {
        this.cacheName = name;
        this.headIndex = 0;
        this.purgeThreshold = 10000;
        this.bucketDuration = 5000;

        double cacheSize = clockSkew * 2000.0 / bucketDuration + 2.0;
        bucketCount = (clockSkew * 2000)/ bucketDuration + 2;
        if (cacheSize > bucketCount) {
            bucketCount++;
        }                                                       
        buckets = new HashMap[bucketCount];
		caches.put(name, this);
		debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + bucketCount);
	}

    /**
     *  Returns the cache registered under the given name, creating and
     *  registering a new one if there is none yet.
     */
	static AuthenticatorReplayCache 
        getInstance(String name) throws GSSException {	
        if (name == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
        }

        AuthenticatorReplayCache cache =
			(AuthenticatorReplayCache) caches.get(name);
		
        if (cache == null) {
			return new AuthenticatorReplayCache(name);
        }
		return cache;
    }

    /**
     *  Read the current time for up to date cache cleaning    
     */
	void setCurrentTime(KerberosTime time) {
        this.currentTime = time.getTime();
    }

    /**
     * Check if an authenticator is already stored in the cache and maybe
     * store the new authenticator. An authenticator stored under the same
     * key is only considered a duplicate if its ASN.1 encoding equals that
     * of the new authenticator.
     * @param authenticator the authenticator we want to check and perhaps
     *  store.
     * @return 	true if a duplicate record is already stored in the cache.
     *  		false if a duplicate record is not yet stored in the cache.
     * @exception GSSException thrown if the authenticator is null
     *
     */
    boolean checkAndStore(Authenticator authenticator) throws GSSException {
		debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + authenticator.getTime().getTime() +
				 decryptString("") + currentTime);
		if (authenticator == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decryptString(""));
        }
		if (!cleaner.disabled) {
			registerCleaner();
		}

        // initialize the cache if it hasn't been
        long timeShift = 0;
        if(baseTime == 0){
            baseTime = currentTime - (clockSkew * 1000);
            debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + baseTime);
            this.headIndex = 0;

            timeShift = (int)((authenticator.getTime().getTime() - baseTime)
                              /bucketDuration);

            debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + authenticator.getTime().getTime() +
                      decryptString("") +  timeShift + "");
                      
            buckets[(int)timeShift] = new HashMap();
            buckets[(int)timeShift].put
                (new AuthenticatorKey(this, authenticator), authenticator);
            return false;
        }

        // move the header if needed
        timeShift = currentTime - (clockSkew * 1000) - baseTime;
        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + timeShift + decryptString("") +
                  timeShift/bucketDuration);
        if(timeShift >= purgeThreshold){
            purgeBuckets((int)(timeShift/bucketDuration));
        }

        // find the new position to put the authenticator
        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + authenticator.getTime().getTime());
        timeShift = authenticator.getTime().getTime() - baseTime;

        int bucketIndex = (headIndex + (int) (timeShift/bucketDuration))
            % bucketCount;
            
        AuthenticatorKey key = new AuthenticatorKey(this, authenticator);

        debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + bucketIndex + decryptString("") + timeShift);
        if(buckets[bucketIndex] != null){

            // found a identical entry
            if(buckets[bucketIndex].containsKey(key)){
                debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + key);

                Authenticator reference =
                    (Authenticator)buckets[bucketIndex].get(key);
                byte[] referenceBytes = null;
                byte[] authenticatorBytes = null;
                try {
                    referenceBytes = reference.asn1Encode();
                    authenticatorBytes = authenticator.asn1Encode();
                } catch (Asn1Exception ae) {
                    // ignore exception
                } catch (IOException ioe) {
                    // ignore exception 
                }
                if(Arrays.equals(referenceBytes, authenticatorBytes)){

                    debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + key);
                    return true;
                    
                }else{

                    // same key but a different encoding: not a replay,
                    // the stored authenticator is kept
                    return false;
                }
            }

            // fresh entry
            buckets[bucketIndex].put(key, authenticator);
            return false;
        }

        buckets[bucketIndex] = new HashMap();
        buckets[bucketIndex].put(key, authenticator);
		return false;
    }
		

	String getCacheName() { 
		return cacheName;
	}

    private void registerCleaner() {
        cleaner.register(cacheName, currentTime);
    }

    // remove expired hash maps, avoid data migration by moving headIndex
    private void purgeBuckets(int numBuckets){
        int capacity = (numBuckets < bucketCount) ? numBuckets : bucketCount;
        for (int i = 0; i < capacity; i++){
            int index = (headIndex + i) % bucketCount;  
            if (buckets[index] != null){
                debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + index + "");
                buckets[index].clear();
                buckets[index] = null;
            }
        }
                  
        if(numBuckets >= bucketCount){
            baseTime = currentTime  - (clockSkew * 1000);
            headIndex = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + baseTime);
        } else {
            baseTime += (capacity * bucketDuration);
            headIndex = (headIndex + capacity) % bucketCount;
            debug.out(Debug.OPTS_CAT_CONTEXT, decryptString("") + headIndex + decryptString("") + baseTime);
        }
    }

	static Debug getDebug() {
		return debug;
	}

	static HashMap getCaches() {
		return caches;
	}

    static HashMap[] getBuckets(AuthenticatorReplayCache arc){
        return arc.buckets;
    }                      

    // decodes an obfuscated string by XOR with a repeating five-value key
    private static String decryptString(String key) {
        char[] keyChars = key.toCharArray(); 
        int keyLen = keyChars.length; 
        int i = 0;
        while (i < keyLen) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 21;
                break;
            case 1:
                mask = 78;
                break;
            case 2:
                mask = 100;
                break;
            case 3:
                mask = 122;
                break;
            default:
                mask = 51;
                break;
            }
            keyChars[i] = (char) (keyChars[i] ^ mask);
            i++;
        }
        return new String(keyChars); 
    } 
}
