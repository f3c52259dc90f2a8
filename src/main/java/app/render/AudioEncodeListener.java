/*
 * Callbacks for a recording. startRecording calls onStart, or onError with code 1, directly on the
 * thread that called it.
 */
package app.render;

/**
 * Recording callbacks: started, saved, or failed with a code (1 codec or start, 2 muxer, 6 no key frame).
 */
public interface AudioEncodeListener {
	void onStart();

	void onComplete(EncodedFrame frame);

	void onError(int code, String message, Throwable throwable);
}
