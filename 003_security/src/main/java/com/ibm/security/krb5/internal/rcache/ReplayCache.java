package com.ibm.security.krb5.internal.rcache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The authenticator times seen per client, so that an authenticator is
 * accepted only once. A time is kept for twice the default clock skew of
 * five minutes; an older authenticator fails the clock skew check anyway.
 */
public class ReplayCache {
    private static final long LIFETIME = 2 * 300 * 1000L;
    private final HashMap clients = new HashMap();

    /**
     * @return the time stored for that client, or null if it was not seen
     */
    public synchronized AuthTime get(AuthTime time, String cname) {
        LinkedList times = (LinkedList)clients.get(cname);
        return times != null && times.contains(time) ? time : null;
    }

    /**
     * Stores a time for a client and drops the times that have expired.
     */
    public synchronized void put(String cname, AuthTime time) {
        long oldest = System.currentTimeMillis() - LIFETIME;
        for (Iterator it = clients.values().iterator(); it.hasNext(); ) {
            LinkedList times = (LinkedList)it.next();
            for (Iterator t = times.iterator(); t.hasNext(); ) {
                if (((AuthTime)t.next()).timeMillis < oldest) {
                    t.remove();
                }
            }
            if (times.isEmpty()) {
                it.remove();
            }
        }
        LinkedList times = (LinkedList)clients.get(cname);
        if (times == null) {
            times = new LinkedList();
            clients.put(cname, times);
        }
        times.add(time);
    }
}
