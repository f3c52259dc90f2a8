/*
 * Binds each file in the gallery activity's mediaFiles to a list row showing its name,
 * modification time, short size text, a thumbnail and a selection checkbox. Video thumbnails come
 * from the activity's itemCache, keyed by absolute path, or are produced on a new thread by
 * CameraTask; photos are decoded at once at reduced size. Each bind attaches fresh listeners
 * carrying the row's position and file, which feed selection into activity.selectedFiles and open
 * or toggle the item on tap.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.render.CameraTask;

import com.miravel.app.GalleryActivity;
import com.miravel.app.R;

import f0.A_2;
import f0.Z_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GalleryAdapter extends A_2 {
    public final GalleryActivity activity;

    public GalleryAdapter(GalleryActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int a() {
        return this.activity.mediaFiles.size();
    }

    @Override
    public final void c(Z_2 holder, int position) {
        GalleryViewHolder vHolder = (GalleryViewHolder) holder;
        File file = this.activity.mediaFiles.get(position);
        
        vHolder.nameView.setText(file.getName());
        
        long lastModified = file.lastModified();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        vHolder.dateView.setText(dateFormat.format(new Date(lastModified)));
        
        String sizeString = Formatter.formatShortFileSize(this.activity, file.length());
        vHolder.sizeView.setText(sizeString);

        if (GalleryActivity.isMediaVideo(file)) {
            vHolder.videoIcon.setVisibility(View.VISIBLE);
            ImageView thumbnail = vHolder.thumbnail;
            // The placeholder is set first, so a reused row does not keep the previous item's
            // image while the video thumbnail is pending. The tag is the same absolute path used
            // as the itemCache key.
            thumbnail.setImageResource(R.drawable.ic_video_placeholder);
            String path = file.getAbsolutePath();
            thumbnail.setTag(path);
            
            Bitmap cachedBitmap = (Bitmap) this.activity.itemCache.get(path);
            // A recycled bitmap cannot be drawn, so it counts as a miss and a new thumbnail is
            // requested.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                thumbnail.setImageBitmap(cachedBitmap);
            } else {
                new Thread(new CameraTask(this.activity, path, vHolder, 4)).start();
            }
        } else {
            vHolder.videoIcon.setVisibility(View.GONE);
            // A late video thumbnail for this reused row must not replace the photo.
            vHolder.thumbnail.setTag(null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes a quarter of the width and height; for example, a 4000x3000
            // photo becomes 1000x750, a sixteenth of the pixels.
            options.inSampleSize = 4;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // decodeFile returns null for an unreadable or non-image file, which then gets the
            // broken-image icon.
            if (bmp != null) {
                vHolder.thumbnail.setImageBitmap(bmp);
            } else {
                vHolder.thumbnail.setImageResource(R.drawable.ic_broken_image);
            }
        }

        CheckBox checkBox = vHolder.checkBox;
        // The old listener is removed first. Otherwise setChecked on a reused row would fire the
        // previous position's SelectionChangeListener and change selectedFiles.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.activity.selectedFiles.contains(position));
        checkBox.setOnCheckedChangeListener(new SelectionChangeListener(this, position));

        OpenFileListener openListener = new OpenFileListener(this, vHolder, file);
        // A tap opens the file or toggles the row; a long press enters selection mode. Both
        // listeners receive this holder.
        vHolder.a.setOnClickListener(openListener);

        LongClickSelectListener longClickListener = new LongClickSelectListener(this, vHolder);
        vHolder.a.setOnLongClickListener(longClickListener);
    }

    @Override
    public final Z_2 d(ViewGroup parent) {
        // attachToRoot is false: the row is returned for the list to attach, and the parent only
        // supplies layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(view);
        
        holder.thumbnail = view.findViewById(R.id.mediaThumbnail);
        holder.videoIcon = view.findViewById(R.id.videoIcon);
        holder.nameView = view.findViewById(R.id.mediaName);
        holder.dateView = view.findViewById(R.id.mediaDate);
        holder.sizeView = view.findViewById(R.id.mediaSize);
        holder.checkBox = view.findViewById(R.id.checkBox);
        
        return holder;
    }
}
