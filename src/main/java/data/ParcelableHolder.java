/*
 * Wraps one final DataWriter so a single reference can be passed around.
 */
package data;

/** Holds the writer that a DeferredTask (kind 2) fills. */
public final class ParcelableHolder {
    public final DataWriter writer;

    public ParcelableHolder(DataWriter writer) {
        this.writer = writer;
    }
}
