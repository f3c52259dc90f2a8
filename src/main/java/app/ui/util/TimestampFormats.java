/*
 * Holds three SimpleDateFormat instances, built once in the default locale: a dashed date, a
 * dashed date and time down to seconds, and a compact date with no separators.
 */
package app.ui.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date/time formats, all using the default locale.
 */
public abstract class TimestampFormats {
    public static final SimpleDateFormat dateFormat;
    public static final SimpleDateFormat dateTimeFormat;
    public static final SimpleDateFormat photoFormat;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        photoFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    }
}
