/*
 * Wraps a LinkedHashMap, so putting an existing key replaces its value but keeps the key's
 * original place in the order.
 */
package rs.lib;

import java.util.LinkedHashMap;

/**
 * Keys and values in insertion order.
 */
public class KeyValueMap {

    private final LinkedHashMap<Object, Object> myMap = new LinkedHashMap<Object, Object>();

    public KeyValueMap() {
    }

    public Object get(Object key) {
        return myMap.get(key);
    }

    public void put(Object key, Object value) {
        myMap.put(key, value);
    }

    public Iterable<Object> keys() {
        // This is the map's live key view, so keys put later appear in it too.
        return myMap.keySet();
    }
}
