package brateria.nik.psim.store;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Interns values by equals and hashCode while holding them only weakly, so a value that nobody
 * else uses can be collected. Not synchronized; the callers are.
 */
public class WeakStore<T>
{

    /**
     * Weak handle on a stored value; get() gives null once the value was collected.
     */
    public static class Entry<T> extends WeakReference<T>
    {
        Entry(T value)
        {
            super(value);
        }
    }

    private final WeakHashMap<T, Entry<T>> entries = new WeakHashMap<T, Entry<T>>();

    public int size()
    {
        return entries.size();
    }

    public List<T> getAllEntries()
    {
        List<T> all = new ArrayList<T>();
        for (Entry<T> entry : entries.values())
        {
            T value = entry.get();
            if (value != null)
            {
                all.add(value);
            }
        }
        return all;
    }

    /**
     * Returns the entry of the stored value equal to value, or null if there is none.
     */
    public Entry<T> getEntry(T value)
    {
        return entries.get(value);
    }

    public void put(T value)
    {
        entries.put(value, new Entry<T>(value));
    }
}
