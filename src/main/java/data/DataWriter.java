/*
 * Map from int keys to serializable values. Both methods lock the instance, so a put on one thread
 * is seen by a later get on another. A put replaces an existing key, and get returns null for a
 * missing one.
 */
package data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Values stored under int keys; writes may come from a deferred task on another thread. */
public final class DataWriter {
    private final Map<Integer, Serializable> values = new HashMap<>();

    public synchronized void put(int key, Serializable value) {
        values.put(key, value);
    }

    public synchronized Serializable get(int key) {
        return values.get(key);
    }
}
