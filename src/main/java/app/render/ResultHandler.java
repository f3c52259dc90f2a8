/*
 * Contract for consuming a CaptureResult with its RecordingCallback and freeing held resources.
 */
package app.render;

import app.ui.RecordingCallback;
import result.CaptureResult;

public interface ResultHandler {
    void release();

    void handleResult(CaptureResult result, RecordingCallback callback);
}
