// Stand-in for the UVC camera library's video-buffer encoder helper: keeps the recording's output Uri.
package com.serenegiant.encoder.helper;

import android.net.Uri;

public class MediaVideoBufferEncoderHelper {
    public interface Listener {
        void onOutputChanged(Uri output);
    }

    public final Listener listener;
    public Uri output;

    public MediaVideoBufferEncoderHelper(Listener listener) {
        this.listener = listener;
    }

    /** Sets where the encoder writes and tells the listener. */
    public static void a(MediaVideoBufferEncoderHelper helper, Uri output) {
        helper.output = output;
        if (helper.listener != null) {
            helper.listener.onOutputChanged(output);
        }
    }
}
