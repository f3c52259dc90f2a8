// Stand-in for the profile installer's handler helper: an asynchronous Handler on a looper.
package d0;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class i_2 {
    public static Handler a(Looper looper) {
        // Async messages skip sync barriers, so the deferred install is not held up by drawing.
        return Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(looper) : new Handler(looper);
    }
}
