/*
 * Wraps a TypedArray together with the context that produced it, so colour state lists can be
 * resolved through ColorStateListInflater before falling back to the framework. Callers obtain,
 * read, then recycle, and must not read after recycling.
 */
package attr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.util.ColorStateListInflater;

/** Styled attributes read with the app's own colour-state-list inflater. */
public final class StyledAttributes {
    public final Context context;
    public final TypedArray typedArray;

    private StyledAttributes(Context context, TypedArray typedArray) {
        this.context = context;
        this.typedArray = typedArray;
    }

    public static StyledAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return new StyledAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public ColorStateList getColorStateList(int index) {
        TypedArray a = typedArray;
        // Zero when the attribute is absent or holds an inline value instead of a resource
        // reference; both cases go straight to the framework read.
        int resId = a.hasValue(index) ? a.getResourceId(index, 0) : 0;
        if (resId != 0) {
            Resources res = context.getResources();
            TypedValue value = new TypedValue();
            // With resolveRefs set to true, references are followed, so value.type describes the
            // final value, for example a colour resource that points to another colour.
            res.getValue(resId, value, true);
            // A plain colour needs no inflating; anything else is read as a selector file.
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                try {
                    // Inflated with the context's theme, so theme attributes inside the selector
                    // resolve.
                    return ColorStateListInflater.inflate(res, res.getXml(resId), context.getTheme());
                } catch (Exception e) {
                    // not a readable selector: the framework's own reading below decides
                }
            }
        }
        // Reached for inline values, plain colours and selectors the inflater could not read.
        return a.getColorStateList(index);
    }

    public void recycle() {
        typedArray.recycle();
    }
}
