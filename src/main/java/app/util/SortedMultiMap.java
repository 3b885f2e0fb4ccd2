/*
 * Maps each key to a list of values and records, for every value, the one key it sits under, so a
 * value belongs to a single key at a time. Every put and removal updates both hash maps together,
 * and a key's list is dropped once it becomes empty. entries() returns a fresh list of
 * value-to-key pairs sorted by key.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SortedMultiMap<K extends Comparable<? super K>, V> {

    /**
     * Orders Map.Entry<V,K> pairs by their entry value, which is the key K; Collections.sort is
     * stable, so values with equal keys keep the hash map's iteration order.
     */
    private final Comparator<? super Map.Entry<V, K>> comparator;
    private final Map<K, List<V>> valuesByKey;
    private final Map<V, K> keysByValue;

    public SortedMultiMap() {
        comparator = new ValueComparator();
        valuesByKey = new HashMap<>();
        keysByValue = new HashMap<>();
    }

    public Collection<Map.Entry<V, K>> entries() {
        List<Map.Entry<V, K>> entries = new ArrayList<>(keysByValue.entrySet());
        Collections.sort(entries, comparator);
        return entries;
    }

    public V find(V value) {
        V actualValue = null;
        K key = keysByValue.get(value);
        if (key != null) {
            List<V> values = valuesByKey.get(key);
            // Returns the stored instance equal to the argument, which may be a different object
            // from the one passed in.
            actualValue = values.get(values.indexOf(value));
        }
        return actualValue;
    }

    public boolean containsKey(K key) {
        List<V> values = valuesByKey.get(key);
        // removeFromList drops lists once they are empty, so a list found here normally holds at
        // least one value.
        return values != null ? !values.isEmpty() : false;
    }

    public boolean isEmpty() {
        return keysByValue.isEmpty();
    }

    private List<V> getOrCreateList(K key) {
        List<V> values = valuesByKey.get(key);
        if (values == null) {
            values = new ArrayList<>();
            valuesByKey.put(key, values);
        }
        return values;
    }

    public boolean put(K key, V value) {
        // A value already under another key is first removed from that key's list; putting the
        // same pair again removes and re-adds it, so it appears once, at the end of the list.
        // ArrayList.add returns true, so keysByValue is updated each time.
        K oldKey = keysByValue.get(value);
        if (oldKey != null) {
            removeFromList(oldKey, value);
        }
        boolean changed = getOrCreateList(key).add(value);
        if (changed) {
            keysByValue.put(value, key);
        }
        return changed;
    }

    public boolean removeValue(V value) {
        K key = keysByValue.remove(value);
        boolean changed = false;
        if (key != null) {
            changed = removeFromList(key, value);
        }
        return changed;
    }

    public boolean remove(K key, V value) {
        boolean changed = removeFromList(key, value);
        if (changed) {
            keysByValue.remove(value);
        }
        return changed;
    }

    private boolean removeFromList(K key, V value) {
        List<V> values = valuesByKey.get(key);
        boolean changed = false;
        if (values != null) {
            changed = values.remove(value);
            if (values.isEmpty()) {
                valuesByKey.remove(key);
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return valuesByKey.toString();
    }

    private final class ValueComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareValues((Map.Entry<V, K>) o1, (Map.Entry<V, K>) o2);
        }

        public int compareValues(Map.Entry<V, K> e1, Map.Entry<V, K> e2) {
            return ((Comparable) e1.getValue()).compareTo(e2.getValue());
        }
    }
}
