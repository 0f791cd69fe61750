package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Empties the buckets of the authenticator replay caches that have not
 * been used for a whole window (twice the clock skew): every authenticator
 * they hold is then too old to pass the clock skew check again.
 */
class CacheCleaner extends Thread {
    /** set when the cleaner must not run (debugging) */
    boolean disabled;
    private final long window;
    private final HashMap lastUse = new HashMap();

    CacheCleaner(int windowSeconds) {
        this.window = windowSeconds * 1000L;
    }

    /**
     * Records the time at which a cache was used last.
     */
    synchronized void register(String cacheName, long currentTime) {
        lastUse.put(cacheName, new Long(currentTime));
    }

    public void run() {
        while (!disabled) {
            try {
                Thread.sleep(Math.max(window, 1000L));
            } catch (InterruptedException e) {
                return;
            }
            clean(System.currentTimeMillis());
        }
    }

    void clean(long now) {
        ArrayList idle = new ArrayList();
        synchronized (this) {
            for (Iterator it = lastUse.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry)it.next();
                if (((Long)e.getValue()).longValue() + window <= now) {
                    idle.add(e.getKey());
                    it.remove();
                }
            }
        }
        for (int i = 0; i < idle.size(); i++) {
            AuthenticatorReplayCache arc =
                (AuthenticatorReplayCache)AuthenticatorReplayCache.getCaches().get(idle.get(i));
            if (arc != null) {
                synchronized (arc) {
                    Arrays.fill(AuthenticatorReplayCache.getBuckets(arc), null);
                }
                AuthenticatorReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, String.valueOf(idle.get(i)));
            }
        }
    }
}
