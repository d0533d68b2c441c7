/*
 * Management interface exposing counters for a log store and four operation caches (put, entry,
 * remove, replace), each reporting size, hits, misses and updates, plus a console dump.
 */
package brateria.nik.psim.store;

public interface StoreMXBean
{
    /**
     * The log store itself reports no miss count.
     */
    int getLogStoreSize();
    int getLogStoreHits();
    int getLogStoreUpdates();
    
    int getLogStorePutCacheSize();
    int getLogStorePutCacheHits();
    int getLogStorePutCacheMisses();
    int getLogStorePutCacheUpdates();
    
    int getLogStoreEntryCacheSize();
    int getLogStoreEntryCacheHits();
    int getLogStoreEntryCacheMisses();
    int getLogStoreEntryCacheUpdates();
    
    int getLogStoreRemoveCacheSize();
    int getLogStoreRemoveCacheHits();
    int getLogStoreRemoveCacheMisses();
    int getLogStoreRemoveCacheUpdates();
    
    int getLogStoreReplaceCacheSize();
    int getLogStoreReplaceCacheHits();
    int getLogStoreReplaceCacheMisses();
    int getLogStoreReplaceCacheUpdates();
    
    void dumpToConsole();
}
