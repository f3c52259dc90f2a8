/*
 * Keeps the gallery's selectedFiles in step with one row's checkbox and refreshes the count text
 * after each change.
 */
package app.ui;

import android.widget.CompoundButton;

import com.miravel.app.GalleryActivity;

public final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final GalleryAdapter adapter;
    public final int position;

    public SelectionChangeListener(GalleryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GalleryActivity activity = this.adapter.activity;
        if (isChecked) {
            activity.selectedFiles.add(this.position);
        } else {
            // position is boxed, so the value itself is removed from the HashSet. Adding a value
            // already present, or removing one that is absent, changes nothing.
            activity.selectedFiles.remove(this.position);
        }
        activity.updateCountText();
    }
}
