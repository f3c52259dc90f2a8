// Stand-in for the emoji library's font-provider loader: fetches the emoji font from a font provider.
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.Executor;

public class p_2 implements j_2 {
    public final Context context;
    public final FontRequest request;
    /** Guards f, which the caller may set from another thread before loading. */
    public final Object d = new Object();
    public Executor f;

    public p_2(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    public void i(l_2 callback) {
        Executor executor;
        synchronized (d) {
            executor = f;
        }
        // A null f fails here, unlike the emoji library's font-request loader, which creates its
        // own background executor when none was set.
        executor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || result.getFonts().length == 0) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, result.getFonts());
                if (typeface == null) {
                    throw new RuntimeException("Unable to build the emoji typeface");
                }
                callback.onLoaded(typeface);
            } catch (Throwable t) {
                callback.onFailed(t);
            }
        });
    }
}
