// Stand-in for the RecyclerView library's view holder base: keeps one row's item view.
package f0;

import android.view.View;

public abstract class Z_2 {
    public final View a;

    public Z_2(View itemView) {
        this.a = itemView;
    }
}
