/*
 * Holds one gallery row's child views. GalleryAdapter fills these fields right after construction,
 * so they are null until then.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import f0.Z_2;

public final class GalleryViewHolder extends Z_2 {
    public ImageView thumbnail;
    public ImageView videoIcon;
    public TextView nameView;
    public TextView dateView;
    public TextView sizeView;
    public CheckBox checkBox;

    public GalleryViewHolder(View itemView) {
        super(itemView);
    }
}
