/*
 * Plain mutable holder that TintApplier reads, with nothing tying a flag to its field.
 */
package widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/** A tint to apply; the has flags tell a set value from an unset one. */
public final class TintValues {
    public ColorStateList tintList;
    public boolean hasTintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintMode;
}
