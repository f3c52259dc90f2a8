// Stand-in for the profile installer's deferred step: records that this app version's profile was written.
package d0;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class f_2 implements Runnable {
    public final Context context;
    public final int kind;

    public f_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 0 (install) is posted; its marker holds the package's last update time.
        if (kind != 0) {
            return;
        }
        File marker = new File(context.getFilesDir(), "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (FileOutputStream out = new FileOutputStream(marker)) {
            long updated = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            out.write(Long.toString(updated).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | PackageManager.NameNotFoundException ignored) {
            // A missing marker only means the step runs again on the next start.
        }
    }
}
