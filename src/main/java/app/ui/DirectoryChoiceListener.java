/*
 * Turns a tap in a directory-choice list into a created output folder whose path is written into
 * pathField. Item 0 stands for rootPath and item n for subDirs[n - 1]. Either way the chosen base
 * gets USBCamera and then folderName appended.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

public final class DirectoryChoiceListener implements DialogInterface.OnClickListener {
    public final String rootPath;
    public final String folderName;
    public final File[] subDirs;
    public final EditText pathField;

    public DirectoryChoiceListener(
            String rootPath,
            String folderName,
            File[] subDirs,
            EditText pathField) {
        this.rootPath = rootPath;
        this.folderName = folderName;
        this.subDirs = subDirs;
        this.pathField = pathField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String chosenPath;
        if (which == 0) {
            chosenPath =
                    rootPath + File.separator + "USBCamera" + File.separator + folderName;
        } else {
            // The list is offset by one because item 0 is the root, so which 2 picks subDirs[1].
            chosenPath =
                    subDirs[which - 1].getAbsolutePath()
                            + File.separator
                            + "USBCamera"
                            + File.separator
                            + folderName;
        }
        // mkdirs also creates any missing parent folders, and it does not throw when the folder
        // already exists.
        new File(chosenPath).mkdirs();
        pathField.setText(chosenPath);
    }
}
