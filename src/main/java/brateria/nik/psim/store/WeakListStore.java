/*
 * Hands out shared, unmodifiable lists: add and remove build a changed copy and pass it to
 * getList, which returns the surviving stored instance for it or else stores the new list. All
 * methods synchronize on the class, guarding the one static store.
 */
package brateria.nik.psim.store;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WeakListStore
{

    private static final WeakStore<List> weakLists = new WeakStore<List>();

    public static synchronized int getSize()
    {
        return weakLists.size();
    }

    public static synchronized void dumpToConsole()
    {
        System.out.println(weakLists.getAllEntries());
    }

    public static synchronized List<List> getAll()
    {
        return weakLists.getAllEntries();
    }

    @SuppressWarnings("unchecked")
    public static synchronized List getList(List list)
    {
        // Wrapping happens before lookup, so whatever is stored and returned cannot be changed
        // through the result.
        list = Collections.unmodifiableList(list);
        WeakStore.Entry<List> entry;
        if ((entry = weakLists.getEntry(list)) != null)
        {
            List storedList = entry.get();
            if (storedList != null)
            {
                return storedList;
            }
        }
        weakLists.put(list);
        return list;
    }

    public static synchronized <T> List<T> add(List<T> original, T element)
    {
        // An element already present leaves the list as it is, so add never creates a duplicate.
        if (original.contains(element))
        {
            return original;
        }
        List<T> newList = new LinkedList<T>(original);
        newList.add(element);
        return WeakListStore.getList(newList);
    }

    public static synchronized <T> List<T> remove(List<T> original, T element)
    {
        if (!original.contains(element))
        {
            return original;
        }
        List<T> newList = new LinkedList<T>(original);
        newList.remove(element);
        return WeakListStore.getList(newList);
    }
}
