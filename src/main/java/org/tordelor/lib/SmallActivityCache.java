/*
 * Keys come from a counter that starts at 1 and only grows, so each put returns a new key. Both
 * methods lock the cache, so two threads putting at once never get the same key.
 */
package org.tordelor.lib;

import java.util.HashMap;

/**
 * Hands objects from one activity to the next: put returns a key that fits in an intent extra,
 * get returns the object for it. Only the most recent entries are kept.
 */
public class SmallActivityCache<T> {

    private static final int CAPACITY = 10;

    private final HashMap<Long, T> mItems = new FixedCache<Long, T>(CAPACITY);
    private long mNextKey = 1;

    public synchronized long put(T item) {
        long key = mNextKey++;
        mItems.put(key, item);
        return key;
    }

    public synchronized T get(long key) {
        return mItems.get(key);
    }
}
