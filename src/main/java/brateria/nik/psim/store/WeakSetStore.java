/*
 * Applies the same sharing scheme to Trove primitive int sets: each operation copies its input
 * into a TIntHashSet, applies the change and passes the copy to getSet, which wraps it
 * unmodifiable and returns the surviving stored instance or stores the wrapper. Nothing is cached,
 * and all methods synchronize on the class.
 */
package brateria.nik.psim.store;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeakSetStore {

	private static final WeakStore<TIntSet> weakSets = new WeakStore<TIntSet>();

	public static synchronized int getSize() {
		return weakSets.size();
	}

	public static synchronized void dumpToConsole() {
		System.out.println(weakSets.getAllEntries());
	}

	public static synchronized List<TIntSet> getAll() {
		return weakSets.getAllEntries();
	}

	public static synchronized TIntSet extendSet(TIntSet set, int val) {
		// Copying first leaves the input, often a stored unmodifiable set, untouched.
		TIntSet newSet = new TIntHashSet(set);
		newSet.add(val);
		return getSet(newSet);
	}

	/**
	 * Adds all the elements from set2 to a copy of set1 and returns the stored
	 * unmodifiable set that can be used to replace the original set object.
	 * @param set1
	 * @param set2
	 * @return 
	 */
	public static synchronized TIntSet extendSet(TIntSet set1, TIntSet set2) {
		TIntSet newSet = new TIntHashSet(set1);
		newSet.addAll(set2);
		return getSet(newSet);
	}

	public static synchronized TIntSet shrinkSet(TIntSet set, int val) {
		TIntSet newSet = new TIntHashSet(set);
		newSet.remove(val);
		return getSet(newSet);
	}
	
	public static synchronized TIntSet shrinkSet(TIntSet set1, TIntSet set2) {
		TIntSet newSet = new TIntHashSet(set1);
		newSet.removeAll(set2);
		return getSet(newSet);
	}

	public static synchronized TIntSet getSet(Set<Integer> set) {
		return getSet(new TIntHashSet(set));
	}

	public static synchronized TIntSet getSet(TIntSet set) {
		// Wrapping before lookup means the stored and returned set rejects changes.
		TIntSet immutableSet = TCollections.unmodifiableSet(set);
		WeakStore.Entry<TIntSet> entry;
		if ((entry = weakSets.getEntry(immutableSet)) != null) {
			TIntSet tmpSet = entry.get();
			if (tmpSet != null) {
				return tmpSet;
			}
		}
		weakSets.put(immutableSet);
		return immutableSet;
	}

	public static synchronized Set<Integer> getSetAsJavaCollection(TIntSet set) {
		Set<Integer> jset = new HashSet<Integer>();
		// Passing the set through getSet first means a set not yet held is stored as a side effect
		// of this conversion.
		TIntSet tSet = getSet(set);
		TIntIterator it = tSet.iterator();
		while (it.hasNext()) {
			jset.add(it.next());
		}
		return jset;
	}
}
