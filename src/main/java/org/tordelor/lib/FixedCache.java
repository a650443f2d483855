/*
 * Keeps keys in a list ordered by when they were last put. Each put that goes over the capacity
 * removes keys from the front of that list. remove and clear update the list too, so it always
 * holds the same keys as the map.
 */
package org.tordelor.lib;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A HashMap that keeps at most capacity entries, dropping the oldest key first.
 */
public class FixedCache<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int mCapacity;
    private final LinkedList<K> mOrder = new LinkedList<K>();

    public FixedCache(int capacity) {
        mCapacity = capacity;
    }

    @Override
    public V put(K key, V value) {
        if (containsKey(key)) {
            // Putting a key again moves it to the end; get leaves the order as it is, so eviction
            // follows the last put, not the last use.
            mOrder.remove(key);
        }
        mOrder.addLast(key);
        V previous = super.put(key, value);
        // With capacity 2, putting a, b and c removes a. With capacity 0, each new entry is
        // removed right away.
        while (size() > mCapacity) {
            super.remove(mOrder.removeFirst());
        }
        return previous;
    }

    @Override
    public V remove(Object key) {
        mOrder.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        mOrder.clear();
        super.clear();
    }
}
