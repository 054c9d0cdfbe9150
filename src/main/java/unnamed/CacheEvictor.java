/*
 * Runs forever as a background eviction loop. Every five seconds it locks ResourceCache.caches and
 * walks the FRAME and UI caches, dropping entries not read for more than 5000 ms.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

final class CacheEvictor extends Thread {
    CacheEvictor() {}

    public final void run() {
        while (true) {
            synchronized (ResourceCache.caches) {
                for (int i = 0; i < ResourceCache.cacheNames.length; i++) {
                    Hashtable cache;

                    if ((cache = (Hashtable) ResourceCache.caches.get(ResourceCache.cacheNames[i])) != null) {
                        Enumeration e = cache.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            CacheEntry entry = (CacheEntry) cache.get(key);
                            // An entry can survive up to about ten seconds, because its age is
                            // checked only once per five-second cycle.
                            if (System.currentTimeMillis() - entry.lastAccess > 5000L) {
                                cache.remove(key);
                            }
                        }
                    }
                }
            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop continues, so the thread never ends.
                e.printStackTrace();
            }
        }
    }
}
