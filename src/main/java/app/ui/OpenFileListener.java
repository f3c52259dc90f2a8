/*
 * Handles a tap on a gallery row. In selection mode it flips the row's checkbox; otherwise it
 * opens the file in another app through an ACTION_VIEW intent. The file is exposed as a content
 * URI built from the file provider's named roots: among the roots accepted for the file's
 * canonical path, the longest one gives the URI's first segment, and the rest of the path follows
 * it.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import app.ui.util.Toaster;

import com.miravel.app.GalleryActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public final class OpenFileListener implements View.OnClickListener {
    public final GalleryAdapter adapter;
    public final GalleryViewHolder holder;
    public final File file;

    public OpenFileListener(GalleryAdapter adapter, GalleryViewHolder holder, File file) {
        this.adapter = adapter;
        this.holder = holder;
        this.file = file;
    }

    @Override
    public final void onClick(View v) {
        GalleryActivity activity = this.adapter.activity;
        if (activity.selectionMode) {
            GalleryViewHolder holder = this.holder;
            // The toggle goes through the checkbox, so its SelectionChangeListener updates the
            // selection.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = GalleryActivity.isMediaVideo(this.file) ? "video/*" : "image/*";
        
        B.f_2 fileProvider = FileProvider.c(0, activity, activity.getPackageName() + ".fileprovider");
        File targetFile = this.file;
        
        String canonicalPath;
        try {
            // The canonical path resolves links and relative parts before it is compared with the
            // root paths.
            canonicalPath = targetFile.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + targetFile);
        }

        Map.Entry bestRoot = null;
        for (Map.Entry entry : (Set<Map.Entry>) fileProvider.b.entrySet()) {
            String rootPath = ((File) entry.getValue()).getPath();
            if (B.f_2.a(canonicalPath, rootPath)) {
                // The longest matching root path wins, so a nested root beats its parent.
                if (bestRoot == null || rootPath.length() > ((File) bestRoot.getValue()).getPath().length()) {
                    bestRoot = entry;
                }
            }
        }

        if (bestRoot == null) {
            // Neither this exception nor the canonical path failure is caught here; only
            // startActivity failures are.
            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
        }

        File rootFile = (File) bestRoot.getValue();
        String rootPath = rootFile.getPath();
        boolean rootEndsWithSlash = rootPath.endsWith("/");
        int rootLength = rootPath.length();
        // For example, root "/data/files" and path "/data/files/v/a b.mp4" give "v/a b.mp4". A
        // root ending in "/" already covers the separator, so no extra character is skipped.
        String relativePath = canonicalPath.substring(rootEndsWithSlash ? rootLength : rootLength + 1);

        String encodedRootName = Uri.encode((String) bestRoot.getKey());
        // Slashes are kept as segment separators while other characters are escaped; for example,
        // with root name "media" the path becomes "media/v/a%20b.mp4".
        String encodedRelativePath = Uri.encode(relativePath, "/");
        String encodedPath = encodedRootName + "/" + encodedRelativePath;

        Uri.Builder builder = new Uri.Builder()
                .scheme("content")
                .authority(fileProvider.a)
                .encodedPath(encodedPath);

        intent.setDataAndType(builder.build(), mimeType);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no app takes the intent, the file's absolute path is shown instead.
            Toaster.show(3500, activity, this.file.getAbsolutePath());
        }
    }
}
