/*
 * Maps a File to its length in bytes, which is 0 when the file is missing.
 */
package app.ui;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileSizeFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object t) {
        return ((File) t).length();
    }
}
