/*
 * Holds the attribute array for reading an image view's source and tint.
 */
package res;

import com.miravel.app.R;

public final class Styleables {
    /** 0 android:src, 1 srcCompat, 2 tint, 3 tintMode; ascending, as obtainStyledAttributes needs. */
    public static final int[] imageView = {android.R.attr.src, R.attr.srcCompat, R.attr.tint, R.attr.tintMode};
}
