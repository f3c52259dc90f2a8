/*
 * Static pass-throughs to ImageView's own image tint getters and setters, with no version checks,
 * giving one entry point for the image's tint list and blend mode.
 */
package image;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/** The image view's own tint, which every supported API level has. */
public final class ImageTintCompat {
    public static void setImageTintList(ImageView view, ColorStateList tintList) {
        view.setImageTintList(tintList);
    }

    public static ColorStateList getImageTintList(ImageView view) {
        return view.getImageTintList();
    }

    public static void setImageTintMode(ImageView view, PorterDuff.Mode mode) {
        view.setImageTintMode(mode);
    }

    public static PorterDuff.Mode getImageTintMode(ImageView view) {
        return view.getImageTintMode();
    }
}
