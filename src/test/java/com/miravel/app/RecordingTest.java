/*
 * Runs recordings through the main screen with shadowed `MediaCodec` and `MediaMuxer`, then drives
 * `AudioEncodeTask` directly to check how its encoder loops react to bad output. `SurfaceEncoder`
 * feeds timed frames into video encoders on its own thread and can be made to fail or misbehave
 * through static flags. `Muxer` records every sample written, and `Heard` records listener events.
 * The setup resets all static flags, registers pass-through encoders and a real-time microphone
 * before each test, because shadows and static fields outlive a single test. Most checks wait on
 * file counts, toasts and recorded samples, since the encoder threads run in real time.
 */
package com.miravel.app;

import static com.miravel.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.support.v4.media.session.AppUtils;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import app.core.ContextHolder;
import app.render.AudioEncodeListener;
import app.render.AudioEncodeTask;
import app.render.VideoCaptureSettings;
import app.render.EncodedFrame;
import app.ui.util.Toaster;
import app.ui.util.TimestampFormats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Recording from the main screen with the stand-in camera, then the rules of the encoder loops. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingTest.SurfaceEncoder.class, RecordingTest.Muxer.class})
public class RecordingTest {
    /** A device encoder: its input surface yields 25 frames a second, a key frame each second. */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        /**
         * These are static so a test can change them while encoder threads run. `volatile` makes a
         * change visible to those threads without locking.
         */
        static volatile boolean keyFrames, formatAgain, fail, earlierAudio, startFails;
        @RealObject MediaCodec real;
        /**
         * Only a codec whose input surface was requested is treated as video. The audio encoder
         * never sets `surfaceInput`.
         */
        volatile boolean surfaceInput, ended;
        /**
         * `outputs` counts successful output dequeues on this codec, and the format-change trigger
         * waits until it exceeds 10.
         */
        int outputs;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = true;
            // The texture has no producer. Frames come only from the feeder thread started in
            // `native_start`.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void native_start() {
            // The start failure applies only to the video codec, so the error raised comes from
            // that encoder.
            if (surfaceInput && startFails) throw new IllegalStateException("codec start failed");
            super.native_start();
            if (surfaceInput) {
                new Thread(() -> {
                    for (int n = 0; !ended; n++) {
                        // A frame is queued every 40 ms, 25 a second. With `keyFrames` set, frames
                        // 0, 25, 50 and so on carry the key flag, about one per second.
                        queue(n % 25 == 0 && keyFrames ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        sleep(40);
                    }
                }).start();
            }
        }

        /**
         * `synchronized` keeps the end-of-stream buffer from interleaving with a feeder frame.
         * Once `ended` is set, nothing more is queued.
         */
        synchronized void queue(int flags) {
            // The 10,000 µs wait gives up after 10 ms when no input buffer is free, and the frame
            // is then skipped.
            int i = ended ? -1 : real.dequeueInputBuffer(10_000);
            if (i >= 0) {
                real.getInputBuffer(i).put(new byte[64]);
                // The presentation time is the monotonic clock in microseconds.
                real.queueInputBuffer(i, 0, 64, System.nanoTime() / 1000, flags);
            }
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // The end-of-stream flag is queued before `ended` is set, so the queue check lets this
            // final buffer through.
            queue(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            ended = true;
        }

        @Implementation
        protected void native_stop() {
            // Stopping also ends the feeder loop, so the thread exits even if end-of-stream was
            // never signaled.
            ended = true;
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // For video only, `fail` throws on the next dequeue. `formatAgain` makes the dequeue
            // after the first 10 outputs report a second format change, and it does so only once
            // because the flag is cleared.
            if (surfaceInput && (fail || formatAgain && outputs > 10)) {
                formatAgain = false;
                if (fail) throw new IllegalStateException("codec error");
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            int i = super.native_dequeueOutputBuffer(info, timeoutUs);
            outputs += i >= 0 ? 1 : 0;
            // For audio only, the next output is stamped 1 µs, earlier than anything before it.
            // The flag is cleared so that happens once.
            if (i >= 0 && !surfaceInput && earlierAudio) {
                earlierAudio = false;
                info.presentationTimeUs = 1;
            }
            return i;
        }
    }

    /** Notes each sample the muxer writes as {track, time}. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * The list is synchronized because the muxer writes from encoder threads while the test
         * thread reads.
         */
        static final List<long[]> samples = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            // Each entry is `{track, timeUs}`, taken before the real shadow write, so the test can
            // check order per track.
            samples.add(new long[]{track, timeUs});
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    /** What a recorder told its listener, in order. */
    static class Heard implements AudioEncodeListener {
        /**
         * Events arrive from encoder threads, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onStart() {
            events.add("start");
        }

        public void onComplete(EncodedFrame frame) {
            events.add("saved");
        }

        public void onError(int code, String message, Throwable throwable) {
            events.add(code + " " + message);
        }
    }

    /** Registers an encoder for mime that passes its input through. */
    static void encoder(String mime) {
        // The codec config uses 65,536-byte input and output buffers, and copies input to output
        // unchanged.
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    static CountDownLatch micOn;

    @Before
    public void device() {
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            encoder(mime);
        }
        // A latch with a count of 0 lets microphone reads pass at once. A test that needs to hold
        // the microphone back replaces it with a count of 1.
        micOn = new CountDownLatch(0);
        // The microphone gives its samples in real time: 2 bytes each, 44100 a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // Every read blocks until the latch opens. An interrupt returns 0 bytes.
                    micOn.await();
                } catch (InterruptedException e) {
                    return 0;
                }
                // At 44,100 samples of 2 bytes each, the microphone gives 88,200 bytes a second,
                // about 88 per ms. For example, a read of 4,096 bytes sleeps 46 ms.
                sleep(size / 88);
                return size;
            }
        });
        SurfaceEncoder.keyFrames = true;
        // The flags are static and outlive a test, so each one is reset before every test.
        SurfaceEncoder.formatAgain = SurfaceEncoder.fail = SurfaceEncoder.earlierAudio = SurfaceEncoder.startFails = false;
        Muxer.samples.clear();
        // Microphone and all-files access are granted up front, so the recording tests skip the
        // permission screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    static String toast() {
        // An empty string stands for no toast yet, so waits can compare text without checking for
        // null.
        return Toaster.toastView == null ? "" : ((TextView) Toaster.toastView.findViewById(R.id.tvText)).getText().toString();
    }

    static File[] videos() {
        // Recordings are grouped in a folder named by today's date. A missing folder counts as
        // empty.
        File[] files = new File(AppUtils.getVideoFolder(), TimestampFormats.dateFormat.format(new Date())).listFiles();
        files = files == null ? new File[0] : files;
        // Sorting by name lets `saved` take the last entry as the newest file.
        Arrays.sort(files);
        return files;
    }

    /** Clicks record, lets two seconds pass until the running time shows them and a frame is written. */
    static void startAndWait(MainActivity activity) {
        Muxer.samples.clear();
        Toaster.dismiss();
        activity.recordButton.performClick();
        // `recordTimer` appears once recording has started, and the info panel is shown with it.
        idleUntil(() -> activity.recordTimer != null);
        assertEquals(View.VISIBLE, activity.infoPanel.getVisibility());
        // The main looper's clock is moved ahead two seconds, so the running time reaches
        // "00:00:02" without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The check also waits for at least one muxer sample, so the file has data before the
        // stop.
        idleUntil(() -> activity.timeText.getText().toString().equals("00:00:02") && !Muxer.samples.isEmpty());
    }

    static File saved(MainActivity activity, int count) {
        // The wait needs the file count, a toast ending in ".mp4" and recording fully stopped,
        // since these come from different threads.
        idleUntil(() -> videos().length == count && toast().endsWith(".mp4") && !activity.cameraHost.isRecording());
        File file = videos()[count - 1];
        // The toast must name the full path of the new file.
        assertEquals(activity.getString(R.string.saved_to, file.getAbsolutePath()), toast());
        assertTrue(file.getName().endsWith(".mp4") && file.length() > 0);
        return file;
    }

    @Test
    public void recordWaitStopSavesAnMp4UnderTheDateFolder() {
        MainActivity activity = TestSupport.openWithCamera().get();
        startAndWait(activity);
        activity.recordButton.performClick();
        saved(activity, 1);
        // After the save, the running time resets and the info panel hides.
        assertEquals("00:00:00", activity.timeText.getText().toString());
        assertEquals(View.GONE, activity.infoPanel.getVisibility());
    }

    @Test
    public void recordingAgainGivesASecondFile() {
        MainActivity activity = TestSupport.openWithCamera().get();
        for (int n = 1; n <= 2; n++) {
            startAndWait(activity);
            activity.recordButton.performClick();
            // The n-th pass must add a second file next to the first, not overwrite it.
            saved(activity, n);
        }
    }

    @Test
    public void leavingTheScreenStopsRecording() {
        ActivityController<MainActivity> controller = TestSupport.openWithCamera();
        startAndWait(controller.get());
        // Pausing and stopping the screen, without a record tap, must finish and save the file.
        controller.pause().stop();
        saved(controller.get(), 1);
        assertFalse(controller.get().recording);
    }

    @Test
    public void anEncoderErrorIsToldAndResetsTheTime() {
        MainActivity activity = TestSupport.openWithCamera().get();
        // An encoder that cannot start is told as well, and recording ends.
        SurfaceEncoder.startFails = true;
        // The start failure must produce the error toast with the codec's message and leave the
        // activity not recording.
        activity.recordButton.performClick();
        idleUntil(() -> toast().equals(activity.getString(R.string.recording_error, "codec start failed")));
        assertFalse(activity.recording);
        SurfaceEncoder.startFails = false;
        startAndWait(activity);
        // Failing mid-recording must also raise the encoder error toast, and the time, timer and
        // recording flag must reset.
        SurfaceEncoder.fail = true;
        idleUntil(() -> toast().equals(activity.getString(R.string.recording_error, "Video encoder encode failed!")));
        idleUntil(() -> activity.timeText.getText().toString().equals("00:00:00") && !activity.cameraHost.isRecording());
        assertNull(activity.recordTimer);
        assertFalse(activity.recording);
    }

    @Test
    public void theChipShowsAndHidesTheStatus() {
        MainActivity activity = TestSupport.openWithCamera().get();
        View chip = activity.findViewById(R.id.chipStatus);
        chip.performClick();
        assertEquals(View.VISIBLE, activity.statusText.getVisibility());
        String size = activity.previewWidth + "x" + activity.previewHeight;
        // The status line ends with two spaces and the preview size, for example "  1920x1080",
        // once the UI timer has updated it.
        idleUntil(() -> activity.statusText.getText().toString().endsWith("  " + size));
        chip.performClick();
        assertEquals(View.GONE, activity.statusText.getVisibility());
        // Hiding the status also cancels its timer.
        assertNull(activity.uiTimer);
    }

    // The loops' rules, on a recorder of the open camera's session.

    static AudioEncodeTask start(MainActivity activity, Heard heard) {
        // The task is built on the open camera's session with default capture settings, and starts
        // writing to a fixed file in the video folder.
        AudioEncodeTask recorder = new AudioEncodeTask(activity.cameraHost.deviceManager.getSession(activity.cameraHost.device, true), new VideoCaptureSettings());
        recorder.startRecording(new ContextHolder(8, new File(AppUtils.getVideoFolder(), "rule.mp4")), heard);
        return recorder;
    }

    static void stop(AudioEncodeTask recorder, Heard heard) {
        // The 300 ms pause lets frames reach the encoders before the stop.
        sleep(300);
        recorder.stopRecording();
        // The wait needs the task stopped and a second listener event, either "saved" or an error.
        idleUntil(() -> !recorder.recording && heard.events.size() > 1);
    }

    @Test
    public void theMuxerStartsOnceTheEnabledTracksAreAdded() {
        MainActivity activity = TestSupport.openWithCamera().get();
        // With the latch closed, the microphone returns nothing, so only the video track can be
        // added at first.
        micOn = new CountDownLatch(1);
        Heard heard = new Heard();
        AudioEncodeTask recorder = start(activity, heard);
        idleUntil(() -> recorder.videoTrackIndex >= 0);
        sleep(200);
        // After 200 ms with only video added, the muxer must still be waiting for the audio track.
        assertFalse(recorder.muxerStarted.get());
        micOn.countDown();
        idleUntil(() -> recorder.audioTrackIndex >= 0 && Muxer.samples.size() > 0);
        stop(recorder, heard);
        // Without the microphone the video track alone starts it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone permission denied, the task adds no audio track, and video alone
        // starts the muxer.
        AudioEncodeTask videoOnly = start(activity, heard);
        idleUntil(() -> videoOnly.muxerStarted.get());
        assertEquals(-1, videoOnly.audioTrackIndex);
        stop(videoOnly, heard);
        // Both recordings report start then saved into the same listener.
        assertEquals(List.of("start", "saved", "start", "saved"), heard.events);
    }

    @Test
    public void aSecondFormatChangeIsError1() {
        SurfaceEncoder.formatAgain = true;
        Heard heard = new Heard();
        start(TestSupport.openWithCamera().get(), heard);
        idleUntil(() -> heard.events.size() > 1);
        // The second format change, after more than 10 outputs, is reported as error 1 right after
        // "start".
        assertEquals("1 Unexpected change in video encoding format.", heard.events.get(1));
    }

    @Test
    public void noKeyFrameIsError6() {
        SurfaceEncoder.keyFrames = false;
        Heard heard = new Heard();
        stop(start(TestSupport.openWithCamera().get(), heard), heard);
        // Without key frames the task reports error 6 at stop, instead of "saved".
        assertEquals(List.of("start", "6 The file has no video key frame."), heard.events);
    }

    @Test
    public void anAudioFrameWithAnEarlierTimeIsDropped() {
        Heard heard = new Heard();
        AudioEncodeTask recorder = start(TestSupport.openWithCamera().get(), heard);
        // The wait is for the first audio sample to be written, so the out-of-order stamp lands
        // after a real audio timestamp.
        idleUntil(() -> Muxer.samples.stream().anyMatch(sample -> sample[0] == recorder.audioTrackIndex));
        SurfaceEncoder.earlierAudio = true;
        // The flag clears when the audio encoder has emitted the 1 µs output.
        idleUntil(() -> !SurfaceEncoder.earlierAudio);
        stop(recorder, heard);
        long last = 0;
        for (long[] sample : Muxer.samples) {
            if (sample[0] == recorder.audioTrackIndex) {
                // Audio sample times must strictly increase across the whole file, so the 1 µs
                // frame cannot have been written.
                assertTrue(sample[1] > last);
                last = sample[1];
            }
        }
    }
}
