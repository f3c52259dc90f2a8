/*
 * One Runnable class carries several unrelated jobs, chosen by its type code. owner, payload and
 * extra mean different things for each type and are cast to match, so a task built with the wrong
 * objects for its type fails with ClassCastException. Types 0 and 1 take a picture or start a
 * recording through the host's CameraDeviceManager and report problems to a callback. Type 3
 * drives a video encoder until end of stream, then closes the muxer and reports the outcome. Type
 * 4 loads a gallery thumbnail and posts a type 5 task to the UI thread to show it; type 6 sets up
 * EmojiCompat.
 */
package app.render;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import result.CaptureResult;
import app.core.ContextHolder;
import app.core.EmojiInitializer;
import app.ui.GalleryViewHolder;
import app.ui.RecordingCallback;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.utils.UVCUtils;
import com.serenegiant.utils.UriHelper;
import com.miravel.app.GalleryActivity;

import java.util.concurrent.ThreadPoolExecutor;

public final class CameraTask implements Runnable {
	public final int type;
	public final Object owner;
	public final Object payload;
	public final Object extra;

	public CameraTask(Object owner, Object payload, Object extra, int type) {
		this.type = type;
		this.owner = owner;
		this.payload = payload;
		this.extra = extra;
	}

	private final void initEmojiCompat() {
		ContextHolder holder = (ContextHolder) this.owner;
		EmojiInitializer initializer = (EmojiInitializer) this.payload;
		ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
		holder.getClass();
		try {
			// A null config is turned into an exception so that it reaches the same failure path:
			// onFailed is called and the executor is shut down.
			androidx.emoji2.text.g compat = EmojiInitializer.createDefaultConfig((Context) holder.value);
			if (compat == null) {
				throw new RuntimeException("EmojiCompat font provider not available on this device.");
			}
			androidx.emoji2.text.p_2 loader = (androidx.emoji2.text.p_2) compat.b;
			// The executor is stored in the loader under the loader's own lock before a task built
			// from the initializer and executor is passed on.
			synchronized (loader.d) {
				loader.f = executor;
			}
			compat.b.i(new androidx.emoji2.text.l_2(initializer, executor));
		} catch (Throwable e) {
			initializer.onFailed(e);
			executor.shutdown();
		}
	}

	@Override
	public final void run() {
		Bitmap bitmap = null;
		switch (type) {
			case 0: { // takePicture on the worker thread
				CaptureResult options = (CaptureResult) this.payload;
				UvcCameraHost host = (UvcCameraHost) this.owner;
				CameraDeviceManager manager = host.deviceManager;
				RecordingCallback callback = (RecordingCallback) this.extra;
				if (manager != null) {
					UsbDevice device = host.device;
					if (device != null) {
						try {
							CameraSession session = manager.getSession(device, true);
							if (session != null) {
								// Both an open camera and a strategy set by setCaptureSettings are
								// needed. Each failure is posted to the callback as a message
								// rather than thrown.
								if ((session.camera != null) && (session.imageCapture != null)) {
									session.imageCapture.handleResult(options, callback);
								} else {
									callback.postMessage("Not bound to a Camera");
								}
							} else {
								callback.postMessage("Camera not available");
							}
						} catch (Exception e) {
							String msg = e.getMessage();
							// An exception without a message gets a generic text, so the callback
							// never receives null.
							callback.postMessage(msg != null ? msg : "takePicture failed with an unknown exception");
						}
					} else {
						callback.postMessage("Camera is released");
					}
				} else {
					callback.postMessage("Camera is released");
				}
				break;
			}
			// A missing manager or device makes this a no-op; an exception from startRecording
			// reaches the callback as error 1. The extra object is cast to both AudioEncodeListener
			// and RecordingCallback, so it must implement both.
			case 1: { // startRecording on the worker thread
				ContextHolder output = (ContextHolder) this.payload;
				AudioEncodeListener callback = (AudioEncodeListener) this.extra;
				UvcCameraHost host = (UvcCameraHost) this.owner;
				CameraDeviceManager manager = host.deviceManager;
				if (manager != null) {
					UsbDevice device = host.device;
					if (device != null) {
						try {
							manager.startRecording(device, output, (RecordingCallback) callback);
						} catch (Exception e) {
							callback.onError(1, e.getMessage(), e);
						}
					}
				}
				break;
			}
			// Posted by DeviceListenerProxy.onError: owner is the proxy, payload the
			// device, extra the pending request.
			case 2: // deliver the error on the main thread
				((DeviceListenerProxy) this.owner).listener.onError((UsbDevice) this.payload, (PendingRequest) this.extra);
				break;
			case 3: { // video encode thread loop
				AudioEncodeTask encoder = (AudioEncodeTask) this.owner;
				AudioEncodeListener listener = (AudioEncodeListener) this.payload;
				ContextHolder output = (ContextHolder) this.extra;
				encoder.getClass();
				boolean eosReceived = false;
				int errorCount = 0;
				// The loop ends when drainVideoBuffer reports end of stream or when any error has
				// been counted.
				while (!eosReceived && errorCount == 0) {
					try {
						// End of input is signalled once and the flag is cleared, so later passes
						// don't signal again.
						if (encoder.endOfStreamRequested.get()) {
							encoder.videoEncoder.signalEndOfInputStream();
							encoder.endOfStreamRequested.set(false);
						}
						// Waits up to 10,000 microseconds, i.e. 10 ms, for an output buffer. A
						// timeout just loops; every other index except a format change goes to
						// drainVideoBuffer.
						int outputIndex = encoder.videoEncoder.dequeueOutputBuffer(encoder.bufferInfo, 10_000L);
						if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
								eosReceived = encoder.drainVideoBuffer(outputIndex);
							}
							continue;
						}
						// A format change after the muxer has started is an error, and the count
						// makes this the last pass.
						if (encoder.muxerStarted.get()) {
							listener.onError(1, "Unexpected change in video encoding format.", null);
							errorCount++;
						}
						synchronized (encoder.muxerLock) {
							// For example, with audio enabled and audioTrackIndex still -1, the
							// loop continues without starting the muxer. With audio disabled, a
							// non-negative video index is enough.
							encoder.videoTrackIndex = encoder.muxer.addTrack(encoder.videoEncoder.getOutputFormat());
							// the muxer starts once every enabled track has been added
							if ((!encoder.audioEnabled.get() || encoder.audioTrackIndex < 0 || encoder.videoTrackIndex < 0) && (encoder.audioEnabled.get() || encoder.videoTrackIndex < 0)) {
								continue;
							}
							Log.i("M", "MediaMuxer started on video encode thread and audio enabled: " + encoder.audioEnabled);
							encoder.muxer.start();
							encoder.muxerStarted.set(true);
						}
						continue;
					} catch (IllegalStateException e) {
						listener.onError(1, "Video encoder encode failed!", e);
						++errorCount;
						break;
					}
				}
				// The encoder is stopped after the loop whatever the outcome; a failure here still
				// lets the muxer be closed.
				try {
					Log.i("M", "videoEncoder stop");
					encoder.videoEncoder.stop();
				} catch (IllegalStateException e) {
					listener.onError(1, "Video encoder stop failed!", e);
					++errorCount;
				}
				try {
					synchronized (encoder.muxerLock) {
						// Under muxerLock the muxer is stopped only if it was started, then always
						// released and cleared.
						if (encoder.muxer != null) {
							if (encoder.muxerStarted.get()) {
								Log.i("M", "Muxer already started");
								encoder.muxer.stop();
							}
							encoder.muxer.release();
							encoder.muxer = null;
						}
					}
					// Even after a clean stop, a file without a video key frame counts as error 6.
					if (!encoder.hasVideoKeyFrame(output)) {
						listener.onError(6, "The file has no video key frame.", null);
						++errorCount;
					}
				} catch (IllegalStateException e) {
					Log.i("M", "muxer stop IllegalStateException: " + System.currentTimeMillis());
					Log.i("M", "muxer stop exception, mIsFirstVideoKeyFrameWrite: " + encoder.firstVideoKeyFrameWritten.get());
					// A stop failure is reported as error 2 when a key frame was written and as
					// error 6 when none was.
					if (encoder.firstVideoKeyFrameWritten.get()) {
						listener.onError(2, "Muxer stop failed!", e);
					} else {
						listener.onError(6, "The file has no video key frame.", null);
					}
					++errorCount;
				}
				// These flags are reset on every path, so a following recording starts from a
				// clean state.
				encoder.muxerStarted.set(false);
				encoder.videoEncodeFinished.set(true);
				encoder.firstVideoKeyFrameWritten.set(false);
				Log.i("M", "Video encode thread end.");
				// Only a run with no errors scans the file into the media store, reports
				// onComplete and clears outputUri.
				if (errorCount == 0) {
					Uri outputUri = encoder.outputUri;
					if (outputUri != null) {
						Application app = UVCUtils.getApplication();
						String[] paths = new String[]{UriHelper.getPath(app, outputUri)};
						try {
							MediaScannerConnection.scanFile(app, paths, null, null);
						} catch (Exception e) {
							Log.e("M", "MediaScannerConnection:", e);
						}
					}
					listener.onComplete(new EncodedFrame());
					encoder.outputUri = null;
				}
				// The finish task runs on every path, errors included. stopCamera checks this same
				// field to choose between raising releaseRequested and releasing at once.
				encoder.executor.execute(encoder.finishTask);
				break;
			}
			case 4: { // load a video thumbnail for the gallery
				String path = (String) this.payload;
				GalleryActivity activity = (GalleryActivity) this.owner;
				activity.getClass();
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
				} catch (Exception e) {
					try {
						retriever.release();
					} catch (Exception ignored) { }
					if (bitmap != null) {
						activity.itemCache.put(path, bitmap);
					}
					activity.runOnUiThread(new CameraTask(path, (GalleryViewHolder) this.extra, bitmap, 5));
					return;
				}
				// Sync frames are tried at 0, 0.2, 0.5, 1 and 2 seconds (times are in
				// microseconds), stopping at the first one found. After that come time -1, then an
				// unrestricted frame at 0.
				long[] times = new long[]{0L, 200_000L, 500_000L, 1_000_000L, 2_000_000L};
				Bitmap frame = null;
				for (int ti = 0; ti < times.length; ++ti) {
					try {
						frame = retriever.getFrameAtTime(times[ti], MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					} catch (Exception ignored) { }
					if (frame != null) {
						break;
					}
				}
				if (frame == null) {
					try {
						frame = retriever.getFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					} catch (Exception ignored) { }
				}
				if (frame == null) {
					try {
						frame = retriever.getFrameAtTime(0L);
					} catch (Exception ignored) { }
				}
				try {
					retriever.release();
				} catch (Exception ignored) { }
				if (frame != null) {
					// The longer side is scaled down to at most 256 pixels and never enlarged. For
					// example, 1920x1080 gives scale 256/1920 and a 256x144 thumbnail, while
					// 200x100 keeps scale 1.
					int targetMax = 256;
					int width = frame.getWidth();
					int height = frame.getHeight();
					if ((width > 0) && (height > 0)) {
						int maxDim = Math.max(width, height);
						float scale = Math.min(1.0f, targetMax / (float) maxDim);
						int newW = (int) (width * scale);
						int newH = (int) (height * scale);
						Bitmap scaled = Bitmap.createScaledBitmap(frame, newW, newH, true);
						// createScaledBitmap can return the same bitmap when the size is
						// unchanged, so only a distinct source is recycled.
						if (scaled != frame) {
							frame.recycle();
						}
						bitmap = scaled;
					} else {
						// A frame with a zero dimension is discarded and no thumbnail is produced.
						frame.recycle();
					}
				}
				if (bitmap != null) {
					activity.itemCache.put(path, bitmap);
				}
				// The type 5 task carries the path as owner, the view holder as payload and the
				// possibly null bitmap as extra.
				activity.runOnUiThread(new CameraTask(path, (GalleryViewHolder) this.extra, bitmap, 5));
				break;
			}
			case 5: { // show the thumbnail if the holder still shows the same path
				GalleryViewHolder holder = (GalleryViewHolder) this.payload;
				Object tag = holder.thumbnail.getTag();
				// The tag comparison skips the image when the holder has since been bound to
				// another path.
				if (((String) this.owner).equals(tag)) {
					Bitmap bmp = (Bitmap) this.extra;
					if (bmp != null) {
						holder.thumbnail.setImageBitmap(bmp);
					}
				}
				break;
			}
			case 6: // initialize EmojiCompat in the background
				initEmojiCompat();
				break;
			default:
				// Any other type code passes the owner, cast to USBMonitor, together with the
				// exception and the device to USBMonitor.c.
				Exception error = (Exception) this.payload;
				UsbDevice device = (UsbDevice) this.extra;
				USBMonitor.c((USBMonitor) this.owner, error, device);
		}

	}
}
