// Stand-in for the RecyclerView library's adapter base: counts, creates and binds rows.
package f0;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class A_2 {
    /** The list this adapter is attached to, set by RecyclerView.setAdapter. */
    public RecyclerView b;

    public abstract int a();

    public abstract void c(Z_2 holder, int position);

    public abstract Z_2 d(ViewGroup parent);

    public final void notifyDataSetChanged() {
        // Without an attached list there is nothing to redraw yet.
        if (b != null) {
            b.rebuildRows();
        }
    }
}
