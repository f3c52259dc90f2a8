// Stand-in for the emoji library's background load callback: reports the result and ends the loading executor.
package androidx.emoji2.text;

import android.graphics.Typeface;

import app.core.EmojiInitializer;

import java.util.concurrent.ThreadPoolExecutor;

public class l_2 {
    public final EmojiInitializer initializer;
    public final ThreadPoolExecutor executor;

    public l_2(EmojiInitializer initializer, ThreadPoolExecutor executor) {
        this.initializer = initializer;
        this.executor = executor;
    }

    public void onLoaded(Typeface typeface) {
        // The executor serves this one load, so it is shut down whatever the outcome.
        try {
            initializer.onLoaded(typeface);
        } finally {
            executor.shutdown();
        }
    }

    public void onFailed(Throwable error) {
        try {
            initializer.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
