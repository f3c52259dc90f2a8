// Stand-in for AndroidX FileProvider's simple path strategy: named roots of one authority, mapped from content URIs.
package B;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class f_2 {
    public final String a;
    /** Root name -> canonical root directory; raw, as callers cast its entry set. */
    public final HashMap b = new HashMap();

    public f_2(String authority) {
        this.a = authority;
    }

    /** True when path is rootPath itself or lies under it. */
    public static boolean a(String path, String rootPath) {
        if (path.equals(rootPath)) {
            return true;
        }
        return rootPath.endsWith("/") ? path.startsWith(rootPath) : path.startsWith(rootPath + "/");
    }

    /** Maps content://authority/root-name/relative/path back to its file. */
    public File c(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        if (split < 0) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        String name = Uri.decode(path.substring(1, split));
        String relative = Uri.decode(path.substring(split + 1));
        File root = (File) b.get(name);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file;
        try {
            file = new File(root, relative).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        // ".." or a link must not lead out of the configured root.
        if (!a(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
