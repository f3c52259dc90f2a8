// Stand-in for AndroidX's LinearLayoutManager: a vertical list layout; RecyclerView stacks the rows.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    public static final int VERTICAL = 1;

    public final Context context;
    /**
     * Fixed at VERTICAL here, unlike AndroidX, where the orientation can be set to horizontal.
     */
    public final int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
        this.context = context;
    }
}
