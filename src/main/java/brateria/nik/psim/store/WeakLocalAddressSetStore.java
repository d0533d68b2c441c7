/*
 * Produces shared BitSet address sets: each operation builds a new set from its inputs and passes
 * it through getSet, which returns the surviving stored instance or stores the new one. The
 * single-address extend and shrink also keep results in two 20-entry caches keyed by the input
 * set's identity and the address, so repeated calls on the same stored set skip rebuilding. All
 * methods synchronize on the class, which guards the store and both caches.
 */
package brateria.nik.psim.store;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeakLocalAddressSetStore
{

    private static final WeakStore<BitSet> weakSets = new WeakStore<BitSet>();
    /**
     * Cache entries hold their input and result sets strongly until they are evicted.
     */
    private static final LinkedLRUCache<BitSet, Integer> extendCache = new LinkedLRUCache<>(20);
    private static final LinkedLRUCache<BitSet, Integer> shrinkCache = new LinkedLRUCache<>(20);

    public static synchronized int getSize()
    {
        return weakSets.size();
    }

    public static synchronized void dumpToConsole()
    {
        System.out.println(weakSets.getAllEntries());
    }

    public static synchronized List<BitSet> getAll()
    {
        return weakSets.getAllEntries();
    }

    public static synchronized BitSet extendSet(BitSet set, int address)
    {
        BitSet newSet;
        if ((newSet = extendCache.get(set, address)) != null)
        {
            return newSet;
        }       
        // The input is copied, never modified, since it may be a shared stored instance.
        newSet = new BitSet();
        newSet.or(set);
        newSet.set(address);
        newSet = getSet(newSet);
        extendCache.put(set, address, newSet);
        return newSet;
    }

    /**
     * Returns the stored {@link BitSet} holding the elements of both sets, 
     * which can be used to replace the original set object.
     * @param set1
     * @param set2
     * @return 
     */
    public static synchronized BitSet extendSet(BitSet set1, BitSet set2)
    {
        BitSet newSet = new BitSet();
        newSet.or(set2);
        newSet.or(set1);
        return getSet(newSet);
    }

    public static synchronized BitSet shrinkSet(BitSet set, int address)
    {
        BitSet newSet;
        if ((newSet = shrinkCache.get(set, address)) != null)
        {
            return newSet;
        }
        newSet = new BitSet();
        newSet.or(set);
        newSet.clear(address);
        newSet = getSet(newSet);
        shrinkCache.put(set, address, newSet);
        return newSet;
    }

    public static synchronized BitSet shrinkSet(BitSet set1, BitSet set2)
    {
        BitSet newSet = new BitSet();
        newSet.or(set1);
        newSet.andNot(set2);
        return getSet(newSet);
    }

    public static synchronized BitSet getSet(Set<Integer> set)
    {
        BitSet newSet = new BitSet();
        for (Integer address : set)
        {
            newSet.set(address);
        }
        return getSet(newSet);
    }

    public static synchronized BitSet getSet(BitSet set)
    {
        WeakStore.Entry<BitSet> entry;
        if ((entry = weakSets.getEntry(set)) != null)
        {
            BitSet tmpSet = entry.get();
            if (tmpSet != null)
            {
                return tmpSet;
            }
        }
        // The given BitSet itself is stored and returned without a wrapper, so changing it
        // afterwards changes the shared instance.
        weakSets.put(set);
        return set;
    }

    public static synchronized Set<Integer> getSetAsJavaCollection(BitSet set)
    {
        Set<Integer> jset = new HashSet<>();
        // length() is one past the highest set bit: for bits {1, 4} the loop runs i = 0..4 and
        // yields {1, 4}, and an empty set yields an empty result.
        for(int i = 0; i < set.length(); i++)
        {
            if (set.get(i))
            {
                jset.add(i);
            }
        }
        return jset;
    }
}
