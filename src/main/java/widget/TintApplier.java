/*
 * Turns a TintValues record into a colour filter on the drawable, taking the list's colour for the
 * drawable state the caller passes in.
 */
package widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class TintApplier {
    /**
     * Filters the drawable with the tint's colour for the given state; with neither a list nor a
     * mode set, any earlier filter is cleared.
     */
    public static void tintDrawable(Drawable drawable, TintValues tint, int[] state) {
        if (!tint.hasTintList && !tint.hasTintMode) {
            drawable.clearColorFilter();
            return;
        }
        // A mode without a list leaves nothing to tint with; a list without a mode uses SRC_IN.
        PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        // A has flag can be true while its field is null; either null clears the filter instead of
        // building one. If no list entry matches the state, the colour used is 0.
        if (!tint.hasTintList || tint.tintList == null || mode == null) {
            drawable.setColorFilter(null);
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(tint.tintList.getColorForState(state, 0), mode));
        }
    }
}
