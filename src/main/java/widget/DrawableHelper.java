/*
 * Maps the tintMode attribute's integer enum values to PorterDuff modes and holds an empty
 * drawable hook. Both methods are static and keep no state.
 */
package widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableHelper {
    /**
     * Nothing to do: the drawable fixes this hook exists for are for platforms older than API 21,
     * which the app does not run on.
     */
    public static void fixDrawable(Drawable drawable) {
    }

    /** The tintMode attribute's enum value as a mode; unknown values give defaultMode. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        // Only these six values give a mode; any other value, negative ones included, returns
        // defaultMode as passed, which may be null.
        switch (value) {
            case 3: return PorterDuff.Mode.SRC_OVER;
            case 5: return PorterDuff.Mode.SRC_IN;
            case 9: return PorterDuff.Mode.SRC_ATOP;
            case 14: return PorterDuff.Mode.MULTIPLY;
            case 15: return PorterDuff.Mode.SCREEN;
            case 16: return PorterDuff.Mode.ADD;
            default: return defaultMode;
        }
    }
}
