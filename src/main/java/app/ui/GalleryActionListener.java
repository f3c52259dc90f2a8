/*
 * Handles gallery toolbar taps by action code: 0 closes the screen, 1 to 3 pick a sort mode, and
 * any other code starts deletion of the selected items. Deletion goes through a confirmation
 * dialog whose accept button runs DeleteConfirmListener. With nothing selected, it instead turns
 * on selection mode and shows a hint.
 */
package app.ui;

import android.view.View;

import app.ui.util.Toaster;

import com.miravel.app.GalleryActivity;
import com.miravel.app.R;

import java.util.HashSet;

public final class GalleryActionListener implements View.OnClickListener {
    public final int action;
    public final GalleryActivity activity;

    public GalleryActionListener(GalleryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GalleryActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                // Each sort case stores the mode first, because updateSortOptions and sortFiles
                // both run after it.
                activity.sortMode = 1;
                activity.updateSortOptions();
                activity.sortFiles();
                break;
            case 2:
                activity.sortMode = 2;
                activity.updateSortOptions();
                activity.sortFiles();
                break;
            case 3:
                activity.sortMode = 3;
                activity.updateSortOptions();
                activity.sortFiles();
                break;
            default:
                HashSet set = activity.selectedFiles;
                if (set.isEmpty()) {
                    activity.selectionMode = true;
                    Toaster.show(2000, activity, activity.getString(R.string.no_items_selected));
                } else {
                    int size = set.size();
                    // A single item uses the singular text; for example, 3 items give
                    // confirm_delete_multiple formatted with 3.
                    String string = size == 1 
                        ? activity.getString(R.string.confirm_delete_single)
                        : activity.getString(R.string.confirm_delete_multiple, new Object[]{Integer.valueOf(size)});
                    
                    I.k_2 builder = new I.k_2(activity);
                    // The dialog's texts are written into the object in builder.b: the delete
                    // title, the message above, cancel text with no listener, and confirm text
                    // paired with DeleteConfirmListener. builder.a() then produces the dialog that
                    // is shown.
                    f.d_2 params = (f.d_2) builder.b;
                    params.d = params.a.getText(R.string.delete_title);
                    params.f = string;
                    params.i = params.a.getText(R.string.cancel);
                    params.j = null;
                    DeleteConfirmListener listener = new DeleteConfirmListener(activity);
                    params.g = params.a.getText(R.string.confirm_delete);
                    params.h = listener;
                    builder.a().show();
                }
                break;
        }
    }
}
