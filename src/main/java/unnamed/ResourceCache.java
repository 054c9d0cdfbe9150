/*
 * Keeps named Hashtables of CacheEntry objects in one static table. Loading the class starts the
 * CacheEvictor thread, which expires stale FRAME and UI entries. getCache creates a cache lazily
 * on first use, putCache caps FRAME and UI at 50 entries while leaving MAPIMG unbounded, and
 * getEntry reads a single key.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {
    /** Named caches keyed by name */
    public static Hashtable caches = new Hashtable();

    /** Names of the caches whose stale entries are evicted */
    public static final String[] cacheNames = {"FRAME", "UI"};

    static {
        // Runs once when the class is initialised, so one evictor thread serves all caches.
        new CacheEvictor().start();
    }

    /**
     * Get or create a named cache
     */
    public static Object getCache(final String name) {
        Object cache;

        // The first request for a name creates and stores its cache; later calls return that same
        // object.
        if ((cache = caches.get(name)) == null) {
            if ("FRAME".equals(name)) {
                cache = new Hashtable();
            } else if ("UI".equals(name)) {
                cache = new Hashtable();
            } else if ("MAPIMG".equals(name)) {
                cache = new Hashtable();
            } else {
                cache = new Object();
            }
            caches.put(name, cache);
        }
        return cache;
    }

    /**
     * Put entry into named cache
     */
    public static void putCache(final String name, final String key, final CacheEntry entry) {
        Object cache;

        if ((cache = getCache(name)) != null) {
            // FRAME and UI accept a new key only while they hold fewer than 50 entries; beyond
            // that the put is silently dropped.
            if (!"FRAME".equals(name) && !"UI".equals(name)) {
                if ("MAPIMG".equals(name)) {
                    ((Hashtable) cache).put(key, entry);
                }
            } else if (((Hashtable) cache).size() < 50) {
                ((Hashtable) cache).put(key, entry);
                return;
            }
        }
    }

    /**
     * Get entry from named cache
     */
    public static CacheEntry getEntry(final String name, final String key) {
        final Hashtable cache = (Hashtable) getCache(name);
        return (CacheEntry) cache.get(key);
    }
}
