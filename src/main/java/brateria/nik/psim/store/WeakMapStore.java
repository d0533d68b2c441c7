/*
 * Hands out shared, unmodifiable maps: put and remove copy the original into a HashMap, apply the
 * change and pass the copy to getMap, which returns the surviving stored instance for it or stores
 * the wrapped copy. Methods synchronize on the class.
 */
package brateria.nik.psim.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeakMapStore
{

    private static final WeakStore<Map> weakMaps = new WeakStore<Map>();

    public static synchronized int getSize()
    {
        return weakMaps.size();
    }

    public static synchronized void dumpToConsole()
    {
        System.out.println(weakMaps.getAllEntries());
    }

    public static synchronized List<Map> getAll()
    {
        return weakMaps.getAllEntries();
    }

    @SuppressWarnings("unchecked")
    public static synchronized Map getMap(Map map)
    {
        map = Collections.unmodifiableMap(map);
        WeakStore.Entry<Map> entry;
        if ((entry = weakMaps.getEntry(map)) != null)
        {
            Map storedMap = entry.get();
            if (storedMap != null)
            {
                return storedMap;
            }
        }
        weakMaps.put(map);
        return map;
    }

    public static synchronized <K, V> Map<K, V> put(Map<K, V> original, K newKey, V newValue)
    {
        Map<K, V> newMap = new HashMap<K, V>(original);
        newMap.put(newKey, newValue);
        return WeakMapStore.getMap(newMap);
    }

    public static synchronized <K, V> Map<K, V> remove(Map<K, V> original, K key)
    {
        // There is no early return here: removing an absent key still copies the map and looks the
        // copy up.
        Map<K, V> newMap = new HashMap<K, V>(original);
        newMap.remove(key);
        return WeakMapStore.getMap(newMap);
    }
}
