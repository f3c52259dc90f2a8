/*
 * A file filter that accepts a path only when it is a directory.
 */
package app.ui;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    return file.isDirectory();
  }
}
