/*
 * Calls saveAttributeDataForStyleable only on Android 10 and later and does nothing on older
 * releases. It passes 0 as the default style resource.
 */
package view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public final class ViewAttributes {
    /** Keeps the attribute sources for the layout inspector; the API exists from 29 on. */
    public static void saveAttributeData(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, 0);
        }
    }
}
