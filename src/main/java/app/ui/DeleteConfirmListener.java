/*
 * Runs when the delete confirmation is accepted. It deletes the files whose list positions are in
 * the gallery's selection and reports how many went, then leaves selection mode and reloads the
 * list.
 */
package app.ui;

import android.content.DialogInterface;

import app.ui.util.Toaster;

import com.miravel.app.GalleryActivity;
import com.miravel.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final GalleryActivity activity;

    public DeleteConfirmListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GalleryActivity activity = this.activity;
        
        HashSet selectedFiles = activity.selectedFiles;
        ArrayList sortedIndices = new ArrayList(selectedFiles);
        // Positions are visited from highest to lowest. Files are only deleted here, so mediaFiles
        // keeps its indexes until loadFiles runs.
        Collections.sort(sortedIndices, Collections.reverseOrder());
        
        int deletedCount = 0;
        Iterator iter = sortedIndices.iterator();
        while (iter.hasNext()) {
            Integer index = (Integer) iter.next();
            int idx = index.intValue();
            // Out-of-range positions are skipped. A file that is already gone or fails to delete
            // is not counted, so the toast can show fewer than were selected.
            if (idx >= 0 && idx < activity.mediaFiles.size()) {
                File file = activity.mediaFiles.get(idx);
                if (file.exists() && file.delete()) {
                    deletedCount++;
                }
            }
        }
        
        Toaster.show(2000, activity, activity.getString(R.string.deleted_success, new Object[]{Integer.valueOf(deletedCount)}));
        selectedFiles.clear();
        activity.selectionMode = false;
        activity.loadFiles();
    }
}
