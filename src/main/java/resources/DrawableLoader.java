/*
 * Static helper that loads a drawable resource through the given context.
 */
package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    /** The drawable of a resource, styled by the context's theme. */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
