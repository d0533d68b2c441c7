/*
 * Keeps a bounded, most-recent-first doubly linked list of results keyed by an original and a
 * mutator. put pushes a new entry to the front and unlinks the tail once the count exceeds
 * maxSize, while get scans from root towards tail and counts hits and misses. A hit does not move
 * its entry, so eviction follows insertion order. The links, root and tail are shared state
 * changed by the inner entry class.
 */
package brateria.nik.psim.store;

public class LinkedLRUCache<A, B>
{

    final int maxSize;

    private int size;

    private int hits, misses, updates;

    CacheEntry root;

    CacheEntry tail;

    /**
     * Each entry holds its original, mutator and result as ordinary fields, so a cached result
     * stays reachable until its entry is unlinked.
     */
    private class CacheEntry
    {

        CacheEntry next = null;

        CacheEntry prev = null;

        final A original;

        final B mutator;

        final A result;

        public CacheEntry(A original, B mutator, A result)
        {
            this.original = original;
            this.mutator = mutator;
            this.result = result;
        }

        void detach()
        {
            if (prev != null)
            {
                if (next != null)
                {
                    next.prev = prev;
                }
                prev.next = next;
            }
            if (tail == this)
            {
                tail = prev;
            }
        }

        void attachInFront()
        {
            detach();
            if (root != null)
            {
                root.prev = this;
            }
            else
            {
                tail = this;
            }
            next = root;
            prev = null;
            root = this;
        }

        @Override
        public String toString()
        {
            return original + " : " + mutator + " -> " + result;
        }
    }

    void removeTail()
    {
        tail.detach();
        size--;
    }

    public LinkedLRUCache(final int maxEntries)
    {
        this.maxSize = maxEntries;
    }

    /**
     * An equal pair already present is not replaced; the new entry sits in front of it, so get
     * finds the newer result first.
     */
    public void put(A original, B mutator, A result)
    {
        CacheEntry entry = new CacheEntry(original, mutator, result);
        entry.attachInFront();
        updates++;
        size++;
        // Example: with maxSize 2, a third put makes size 3, so the oldest entry at the tail is
        // unlinked and size drops back to 2.
        if (size > maxSize)
        {
            removeTail();
        }
    }

    public A get(A original, B mutator)
    {
        // With nothing stored root may be null, so the scan below must not start.
        if (size == 0)
        {
            misses++;
            return null;
        }
        CacheEntry curr = root;
        while (true)
        {
            // The original is matched by identity, the mutator by equality
            if (curr.original == original && curr.mutator.equals(mutator))
            {
                hits++;
                return curr.result;
            }
            else if (curr == tail)
            {
                misses++;
                return null;
            }
            curr = curr.next;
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

    public int size()
    {
        return size;
    }

    public int getUpdates()
    {
        return updates;
    }

    @Override
    public String toString()
    {
        String s = "";
        CacheEntry curr = root;
        while (curr != null)
        {
            s += curr + "\n";
            curr = curr.next;
        }
        return s;
    }
}
