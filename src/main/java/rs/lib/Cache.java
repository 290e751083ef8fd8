package rs.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds up to a given number of entries; adding one more drops the least recently used.
 */
public class Cache {

    private final LinkedHashMap<String, Object> myMap;

    public Cache(final int maxSize) {
        myMap = new LinkedHashMap<String, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    public Object get(String key) {
        return myMap.get(key);
    }

    public void put(String key, Object value) {
        myMap.put(key, value);
    }

    public int size() {
        return myMap.size();
    }

    public void clear() {
        myMap.clear();
    }
}
