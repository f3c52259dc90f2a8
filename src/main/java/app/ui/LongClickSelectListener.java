/*
 * A long press on a gallery row switches on selection mode and checks the row.
 */
package app.ui;

import android.view.View;

public final class LongClickSelectListener implements View.OnLongClickListener {
    public final GalleryAdapter adapter;
    public final GalleryViewHolder holder;

    public LongClickSelectListener(GalleryAdapter adapter, GalleryViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View v) {
        this.adapter.activity.selectionMode = true;
        // Checking fires the row's SelectionChangeListener, which records the position; if the row
        // is already checked, nothing changes. Returning true consumes the press, so no click
        // follows.
        this.holder.checkBox.setChecked(true);
        return true;
    }
}
