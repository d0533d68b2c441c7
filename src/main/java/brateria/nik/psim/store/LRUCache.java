package brateria.nik.psim.store;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple LRU cache. The given original and mutator pair uniquely identifies a result computed by some
 * computationally expensive operation:
 * [T original, V mutator] -> T result
 * The cache may be updated if the result identified by the given pair changes:
 * [T original, V mutator] -> T result_0 -> T result_1.
 * It is the responsibility of the client to ensure that the pair uniquely identifies the result.
 * Results are held through weak references only.
 * @param <T> type of the original and of the result
 * @param <V> type of the mutator
 */
public class LRUCache<T, V> extends LinkedHashMap<ObjectTuple<T, V>, WeakReference<T>>
{

    private final int maxEntries;
    
    private int hits, misses, updates;

    public LRUCache(final int maxEntries)
    {
        // Access order is on, so each successful super.get moves the entry to the most recent end
        // and removeEldestEntry evicts the least recently accessed one.
        super(maxEntries, 0.75f, true);
        this.maxEntries = maxEntries;
    }
    
    public void put(T original, V mutator, T result)
    {
        System.out.println("Updated "+original+" "+mutator+" "+result);
        // The key holds the original only weakly; once it is collected the key equals nothing, so
        // that entry is never hit again and leaves only by eviction.
        ObjectTuple<T, V> key = new ObjectTuple<>(original, mutator);
        updates++;
        super.put(key, new WeakReference<>(result));
    }
    
    public T get(T original, V mutator)
    {
        ObjectTuple<T, V> key = new ObjectTuple<>(original, mutator);
        WeakReference<T> refToValue = super.get(key);
        if (refToValue == null) 
        {
            System.out.println("Miss " + original + " " + mutator);
            misses++;
            return null; // No cached value
        }
        T value = refToValue.get();
        if (value != null) // The value is still in memory
        {
            hits++;
            System.out.println("Hit "+original + " "+mutator+" -> "+value);
            return value;
        } 
        else // The cached result has been collected, so the stale entry is dropped
        {
            // The result was collected, so the entry is dropped and the lookup counts as a miss.
            remove(key); 
            System.out.println("Miss " + original + " " + mutator);
            misses++;
            return null; 
        }
    }

    public int getHits()
    {
        return hits;
    }

    public int getMisses()
    {
        return misses;
    }

    public int getUpdates()
    {
        return updates;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<ObjectTuple<T, V>, WeakReference<T>> eldest)
    {
        // Runs after every insertion, so the map never holds more than maxEntries entries; with
        // 20, the 21st distinct key evicts the eldest.
        return super.size() > maxEntries;
    }
}
