/*
 * Packs many unrelated deferred actions into one Runnable. The constructor stores a target, an
 * integer kind and an argument, and run switches on kind, casts both objects to the types that
 * case needs, and performs the action. Cases cover opening and starting a USB camera session,
 * setting its preview size, taking a still image, the audio encoding loop, UI text and toasts for
 * capture and recording results, and encoder helper calls. Another case posts a delayed task for
 * the profile installer target. Any other kind runs the argument as a Runnable and then releases
 * the target; a non-null target or argument of the wrong type makes the cast throw
 * ClassCastException.
 */
package app.util;

import C.b_2;

import app.common.EncoderHolder;
import app.concurrent.ReleasableTask;
import app.render.AudioEncodeListener;
import app.render.AudioEncodeTask;
import app.render.CameraDeviceManager;
import app.render.CameraSession;
import app.render.CaptureRequest;
import app.render.CaptureTask;
import app.render.EncodedFrame;
import app.render.ImageCaptureController;
import app.render.ImageFrame;
import app.render.UvcCameraHost;
import app.ui.RecordingCallback;
import app.ui.util.Toaster;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.serenegiant.encoder.helper.MediaSurfaceEncoderHelper;
import com.serenegiant.encoder.helper.MediaVideoBufferEncoderHelper;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCParam;
import com.miravel.app.MainActivity;
import com.miravel.app.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Runnable shared by several deferred actions; {@code kind} selects which one runs
 * on {@code target} with {@code argument}.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Case-specific input, such as a UsbDevice, a File or a message String, of whatever type the
     * chosen case casts it to.
     */
    public final Object argument;
    /**
     * Selects the case in run: values 0 through 14 each have their own case, and anything else
     * falls to the default.
     */
    public final int kind;
    /**
     * Object the chosen action is applied to or reads its state from.
     */
    public final Object target;

    public TaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        RecordingCallback recordingCallback;
        String string;
        switch (this.kind) {
            case 0:
                ((b_2) this.target).i((Typeface) this.argument);
                break;
            case 1:
                UsbDevice usbDevice = (UsbDevice) this.argument;
                UvcCameraHost uvcCameraHost = (UvcCameraHost) this.target;
                CameraDeviceManager cameraDeviceManager = uvcCameraHost.deviceManager;
                // Skipped when the host has no device manager or the device is in the detached
                // map. The device is recorded before open, so it stays set even if open throws;
                // such exceptions are dropped.
                if (cameraDeviceManager != null && !uvcCameraHost.detached.containsKey(usbDevice)) {
                    uvcCameraHost.device = usbDevice;
                    try {
                        cameraDeviceManager.open(usbDevice);
                    } catch (Exception unused) {
                    }
                }
                break;
            case 2:
                UVCParam uvcParam = (UVCParam) this.argument;
                UvcCameraHost uvcCameraHost2 = (UvcCameraHost) this.target;
                CameraDeviceManager cameraDeviceManager2 = uvcCameraHost2.deviceManager;
                if (cameraDeviceManager2 != null) {
                    UsbDevice usbDevice2 = uvcCameraHost2.device;
                    // Uses the device recorded by case 1. A session is started only when none
                    // exists or it has no camera, so an existing session with a camera is left as
                    // it is.
                    if (usbDevice2 != null && !uvcCameraHost2.detached.containsKey(usbDevice2)) {
                        try {
                            CameraSession session = cameraDeviceManager2.getSession(uvcCameraHost2.device, false);
                            if (session == null || session.camera == null) {
                                cameraDeviceManager2.startSession(uvcCameraHost2.device, uvcParam, uvcCameraHost2.settings, uvcCameraHost2.captureSettings, uvcCameraHost2.videoSettings);
                            }
                        } catch (Exception unused2) {
                        }
                    }
                }
                break;
            case 3:
                Size size = (Size) this.argument;
                UvcCameraHost uvcCameraHost3 = (UvcCameraHost) this.target;
                CameraDeviceManager cameraDeviceManager3 = uvcCameraHost3.deviceManager;
                if (cameraDeviceManager3 != null) {
                    UsbDevice usbDevice3 = uvcCameraHost3.device;
                    // Unlike cases 1 and 2, this case does not consult the detached map; failures
                    // are ignored.
                    if (usbDevice3 != null) {
                        try {
                            cameraDeviceManager3.setPreviewSize(usbDevice3, size);
                        } catch (Exception unused3) {
                        }
                    }
                }
                break;
            case 4:
                CaptureRequest captureRequest = (CaptureRequest) this.argument;
                ImageCaptureController imageCaptureController = (ImageCaptureController) this.target;
                imageCaptureController.getClass();
                try {
                    ImageFrame imageFrame = imageCaptureController.captureSource.acquire();
                    // The frame is acquired on this thread, and the work built from it runs on the
                    // owner's executor with the request's quality, options and result callback.
                    captureRequest.owner.executor.execute(new CaptureTask(imageFrame, captureRequest.quality, captureRequest.options, captureRequest.resultCallback));
                } catch (Exception e) {
                    // Acquisition or submission failures go to the request's callback, with fixed
                    // text when the exception has no message.
                    captureRequest.callback.postMessage(e.getMessage() == null ? "captureImage failed with an unknown exception" : e.getMessage());
                }
                break;
            case 5:
                AudioEncodeTask audioEncodeTask = (AudioEncodeTask) this.target;
                AudioEncodeListener audioEncodeListener = (AudioEncodeListener) this.argument;
                boolean endOfStream = false, inputEnded = false;
                long lastPresentationTimeUs = 0;
                // Runs until drainOutput reports end of stream, or running is cleared before the
                // end-of-stream input is queued.
                while (!endOfStream && (audioEncodeTask.running || inputEnded)) {
                    // A stop request is consumed here: the flag is reset and running is cleared,
                    // so the next input read is queued with the end-of-stream flag.
                    if (audioEncodeTask.stopping.get()) {
                        audioEncodeTask.stopping.set(false);
                        audioEncodeTask.running = false;
                    }
                    MediaCodec mediaCodec = audioEncodeTask.audioMediaCodec;
                    if (mediaCodec != null && audioEncodeTask.audioRecord != null) {
                        try {
                            // After end of stream has been queued, no more input is requested; a
                            // timeout of -1 makes dequeueInputBuffer wait until a buffer is free.
                            int inputIndex = inputEnded ? -1 : mediaCodec.dequeueInputBuffer(-1L);
                            if (inputIndex >= 0) {
                                ByteBuffer inputBuffer = audioEncodeTask.audioMediaCodec.getInputBuffer(inputIndex);
                                inputBuffer.clear();
                                // Reads at most audioReadSize bytes of recorded audio straight
                                // into the codec's input buffer.
                                int bytesRead = audioEncodeTask.audioRecord.read(inputBuffer, audioEncodeTask.audioReadSize);
                                // Timestamps are System.nanoTime divided by 1000, i.e.
                                // microseconds, the unit MediaCodec uses.
                                if (bytesRead > 0) {
                                    // the end-of-stream flag goes with the input once recording has been stopped
                                    audioEncodeTask.audioMediaCodec.queueInputBuffer(inputIndex, 0, bytesRead, System.nanoTime() / 1000, audioEncodeTask.running ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    // Set from running after queuing, so it becomes true exactly
                                    // when the buffer just sent carried the end-of-stream flag.
                                    inputEnded = !audioEncodeTask.running;
                                }
                            }
                        } catch (Exception e2) {
                            // CodecException is a subclass of IllegalStateException, so it is
                            // tested first. Both are logged and the loop carries on, while any
                            // other exception propagates out of run.
                            if (e2 instanceof MediaCodec.CodecException) {
                                Log.i("M", "audio dequeueInputBuffer CodecException " + e2.getMessage());
                            } else {
                                if (!(e2 instanceof IllegalStateException)) {
                                    throw e2;
                                }
                                Log.i("M", "audio dequeueInputBuffer IllegalStateException " + e2.getMessage());
                            }
                        }
                        int outputIndex;
                        do {
                            // Non-blocking poll, past a format change and while there is no output yet;
                            // the loop repeats only while real buffers (index ≥ 0) arrive.
                            outputIndex = audioEncodeTask.audioMediaCodec.dequeueOutputBuffer(audioEncodeTask.bufferInfo, 0L);
                            if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    // Output timestamps must strictly increase: with the last at
                                    // 1000 µs, a buffer stamped 1000 is released without being
                                    // drained, though its end-of-stream flag still counts.
                                    if (audioEncodeTask.bufferInfo.presentationTimeUs > lastPresentationTimeUs) {
                                        // The boolean result becomes endOfStream, which ends both
                                        // the inner and the outer loop.
                                        endOfStream = audioEncodeTask.drainOutput(outputIndex);
                                        lastPresentationTimeUs = audioEncodeTask.bufferInfo.presentationTimeUs;
                                    } else {
                                        Log.w("M", "Drops frame, current frame's timestamp " + audioEncodeTask.bufferInfo.presentationTimeUs + " is earlier that last frame " + lastPresentationTimeUs);
                                        audioEncodeTask.audioMediaCodec.releaseOutputBuffer(outputIndex, false);
                                        endOfStream = (audioEncodeTask.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                    }
                                }
                            } else {
                                // output format changed: add the audio track and start the muxer once both tracks exist
                                synchronized (audioEncodeTask.muxerLock) {
                                    // Adding the track and checking videoTrackIndex happen under
                                    // muxerLock, so start() runs only once both tracks exist.
                                    if ((audioEncodeTask.audioTrackIndex = audioEncodeTask.muxer.addTrack(audioEncodeTask.audioMediaCodec.getOutputFormat())) >= 0 && audioEncodeTask.videoTrackIndex >= 0) {
                                        Log.i("M", "MediaMuxer start on audio encoder thread.");
                                        audioEncodeTask.muxer.start();
                                        // muxerStarted is set only after start has returned.
                                        audioEncodeTask.muxerStarted.set(true);
                                    }
                                }
                            }
                        } while (outputIndex >= 0 && !endOfStream);
                    }
                }
                // Cleanup runs once the loop exits: the recorder stops first, then the codec. Each
                // failure is reported to the listener with code 1 and does not prevent the next
                // step.
                try {
                    Log.i("M", "audioRecorder stop");
                    AudioRecord audioRecord2 = audioEncodeTask.audioRecord;
                    if (audioRecord2 != null) {
                        audioRecord2.stop();
                    }
                } catch (IllegalStateException e3) {
                    audioEncodeListener.onError(1, "Audio recorder stop failed!", e3);
                }
                try {
                    audioEncodeTask.audioMediaCodec.stop();
                } catch (IllegalStateException e4) {
                    audioEncodeListener.onError(1, "Audio encoder stop failed!", e4);
                }
                Log.i("M", "Audio encode thread end");
                // Set last, after both stop calls, so anyone who sees true knows the loop and its
                // cleanup have finished.
                audioEncodeTask.finished.set(true);
                break;
            case 6:
                ((AudioEncodeListener) ((EncoderHolder) this.target).audioEncoderListener).onComplete((EncodedFrame) this.argument);
                break;
            case 7:
                MainActivity mainActivity = (MainActivity) this.target;
                // Shows the argument string in the activity's time text view; since this touches a
                // view, it needs to run on the UI thread.
                mainActivity.timeText.setText((String) this.argument);
                break;
            case 8:
                recordingCallback = (RecordingCallback) this.target;
                String str = (String) this.argument;
                Context context = recordingCallback.activity;
                // Formats capture_error with the message and shows it with duration 2000.
                string = context.getString(R.string.capture_error, new Object[]{str});
                Toaster.show(2000, context, string);
                break;
            case 9:
                recordingCallback = (RecordingCallback) this.target;
                File file3 = (File) this.argument;
                Context context3 = recordingCallback.activity;
                context3.getString(R.string.photo_saved, new Object[]{file3.getName()});
                String absolutePath = file3.getAbsolutePath();
                // The toast text is saved_to filled with the file's absolute path.
                string = context3.getString(R.string.saved_to, absolutePath);
                Toaster.show(2000, context3, string);
                break;
            case 10:
                recordingCallback = (RecordingCallback) this.target;
                String str2 = (String) this.argument;
                Context context2 = recordingCallback.activity;
                string = context2.getString(R.string.recording_error, new Object[]{str2});
                // Recording errors use a longer duration, 3500, than the other toasts here.
                Toaster.show(3500, context2, string);
                break;
            case 11:
                recordingCallback = (RecordingCallback) this.target;
                File file4 = (File) this.argument;
                Context context4 = recordingCallback.activity;
                context4.getString(R.string.video_saved, new Object[]{file4.getName()});
                String absolutePath2 = file4.getAbsolutePath();
                string = context4.getString(R.string.saved_to, absolutePath2);
                // As for photos, the toast shows the absolute path through saved_to.
                Toaster.show(2000, context4, string);
                break;
            case 12:
                // Passes the Uri to the helper's static a.
                MediaSurfaceEncoderHelper.a((MediaSurfaceEncoderHelper) this.target, (Uri) this.argument);
                break;
            case 13:
                MediaVideoBufferEncoderHelper.a((MediaVideoBufferEncoderHelper) this.target, (Uri) this.argument);
                break;
            case 14:
                ((ProfileInstallerInitializer) this.target).getClass();
                // Both branches post the same delayed task on the main looper; only the way the
                // Handler is obtained differs by API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Handler handler = d0.i_2.a(Looper.getMainLooper());
                    // nextInt(1000) gives 0..999, so the task runs 5000 to 5999 ms after posting;
                    // for example, a draw of 250 gives 5250.
                    int randomDelay = new Random().nextInt(Math.max(1000, 1));
                    Context appContext = (Context) this.argument;
                    handler.postDelayed(new d0.f_2(appContext, 0), (long) (randomDelay + 5000));
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    int randomDelay = new Random().nextInt(Math.max(1000, 1));
                    Context appContext = (Context) this.argument;
                    handler.postDelayed(new d0.f_2(appContext, 0), (long) (randomDelay + 5000));
                }
                break;
            default:
                Runnable runnable = (Runnable) this.argument;
                ReleasableTask releasableTask = (ReleasableTask) this.target;
                releasableTask.getClass();
                try {
                    // release sits in finally, so the target is released even when the runnable
                    // throws, and the exception still propagates.
                    runnable.run();
                } finally {
                    releasableTask.release();
                }
                break;
        }
    }
}
