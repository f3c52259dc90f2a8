/*
 * Records a camera session to an mp4 file. The constructor starts workerThread. startRecording
 * sets up the codecs and the muxer, then starts a video thread and, if there is audio, an audio
 * thread. Those threads call drainVideoBuffer and drainOutput for each encoded buffer.
 * stopRecording only raises flags. FinishTask waits up to 3 s for the audio side to set finished,
 * then calls releaseEncoders. The threads share the atomic flags, and muxerLock protects the
 * muxer, which both drain methods write to. Audio samples are written only after the first video
 * key frame.
 */
package app.render;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import app.common.EncoderHolder;
import app.core.ContextHolder;
import app.util.TaskRunnable;

import com.serenegiant.utils.UVCUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A session's recorder: an H.264 encoder fed by the render pipeline, an AAC encoder over
 * AudioRecord when the microphone may be used, and a MediaMuxer writing both to an mp4. The video
 * loop runs in CameraTask type 3, the audio loop in TaskRunnable kind 5, each on its own thread;
 * finishTask then releases everything on workerThread.
 */
public final class AudioEncodeTask {
	/**
	 * The same rate is given to AudioRecord and to the AAC format, so the captured PCM and the
	 * encoder agree.
	 */
	public static final int SAMPLE_RATE = 44100;

	public final CameraSession session;
	public final VideoCaptureSettings settings;
	public final HandlerThread workerThread;
	public final Executor executor;
	/**
	 * Held for every writeSampleData call and for the muxer's release, so a write and a release
	 * never overlap.
	 */
	public final Object muxerLock = new Object();
	/**
	 * The drain methods read flags, offset and size from this object, so it must describe the
	 * given buffer index before each call.
	 */
	public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	public final AtomicBoolean releaseRequested = new AtomicBoolean(false);
	public final AtomicBoolean endOfStreamRequested = new AtomicBoolean(false);
	public final AtomicBoolean muxerStarted = new AtomicBoolean(false);
	public final AtomicBoolean audioEnabled = new AtomicBoolean(false);
	public final AtomicBoolean firstVideoKeyFrameWritten = new AtomicBoolean(false);
	/**
	 * Starts as true so that stopRecording does nothing before the first recording.
	 */
	public final AtomicBoolean videoEncodeFinished = new AtomicBoolean(true);
	public final AtomicBoolean stopping = new AtomicBoolean(false);
	/**
	 * Starts as true because until a recording with audio begins, FinishTask has no audio thread
	 * to wait for.
	 */
	public final AtomicBoolean finished = new AtomicBoolean(true);
	public volatile boolean recording;
	public volatile boolean running;
	public MediaCodec videoEncoder;
	public MediaCodec audioMediaCodec;
	public AudioRecord audioRecord;
	public int audioReadSize;
	public MediaMuxer muxer;
	/**
	 * Stays at -1 until a track is added to the muxer. The muxer is created here but not started.
	 */
	public int videoTrackIndex = -1;
	public int audioTrackIndex = -1;
	public Surface inputSurface;
	public Uri outputUri;
	public Runnable finishTask;
	public AudioEncodeListener pendingCallback;
	/**
	 * A plain field written by the video side and read by hasVideoKeyFrame.
	 */
	public boolean videoKeyFrameWritten;

	public AudioEncodeTask(final CameraSession session, final VideoCaptureSettings settings) {
		this.session = session;
		this.settings = settings;
		this.workerThread = new HandlerThread("Mvideo_capture");
		this.workerThread.start();
		// Runnables given to executor are posted to workerThread's looper, and the boolean that
		// post returns is ignored.
		this.executor = new Handler(this.workerThread.getLooper())::post;
	}

	/**
	 * Sets up the encoders and the muxer for output's file, then starts both loops. A failure is
	 * reported through onError and leaves nothing running.
	 */
	public final synchronized void startRecording(final ContextHolder output, final AudioEncodeListener callback) {
		// Because the method is synchronized, this check and the start run under the same lock as
		// releaseEncoders.
		if (recording) {
			throw new IllegalStateException("Already recording");
		}
		final File file = (File) output.value;
		final Surface surface;
		try {
			final File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			// The video is encoded at the session's preview size, so the file has the same size as
			// the preview.
			final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, session.previewWidth, session.previewHeight);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// Unless the bundle overrides them, the defaults are 6553600 bit/s, 25 frames per
			// second and a key frame every 1 second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bundle.getInt("imageCapture.bitRate", 6553600));
			format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.bundle.getInt("imageCapture.recordingFrameRate", 25));
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.bundle.getInt("imageCapture.intraFrameInterval", 1));
			videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// MediaCodec requires createInputSurface to be called after configure and before
			// start.
			surface = videoEncoder.createInputSurface();
			inputSurface = surface;
			// Without the RECORD_AUDIO permission, the file has video only and no audio thread is
			// started.
			audioEnabled.set(UVCUtils.getApplication().checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED);
			if (audioEnabled.get()) {
				setUpAudio();
			}
			muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException | RuntimeException e) {
			// Releases whatever was set up before the failure and clears running and recording, so
			// a later startRecording can succeed.
			releaseEncoders();
			callback.onError(1, "Failed to set up the encoders: " + e.getMessage(), e);
			return;
		}
		outputUri = Uri.fromFile(file);
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		videoKeyFrameWritten = false;
		endOfStreamRequested.set(false);
		stopping.set(false);
		muxerStarted.set(false);
		videoEncodeFinished.set(false);
		// finished starts false only when an audio thread will run, so only then does FinishTask
		// wait for it.
		finished.set(!audioEnabled.get());
		pendingCallback = callback;
		finishTask = new FinishTask();
		videoEncoder.start();
		if (session.renderPipeline != null) {
			// The encoder's surface is registered with the pipeline under its hashCode, the same
			// key that releaseEncoders uses to remove it.
			session.renderPipeline.addSlaveSurface(surface.hashCode(), surface, true);
		}
		recording = true;
		running = true;
		new Thread(new CameraTask(this, callback, output, 3), "Mvideo_encode").start();
		if (audioEnabled.get()) {
			audioMediaCodec.start();
			audioRecord.startRecording();
			new Thread(new TaskRunnable(this, 5, callback), "Maudio_encode").start();
		}
		// onStart runs on the calling thread, after the threads have been started.
		callback.onStart();
	}

	private void setUpAudio() throws IOException {
		final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative code on error, and the max keeps the read size at
		// least 2048. Example: a minimum of 3584 gives reads of 3584 bytes and a record buffer of
		// 7168.
		audioReadSize = Math.max(minSize, 2048);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, audioReadSize * 2);
		final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		// The maximum input size equals the read size, so one full read fits in one codec input
		// buffer.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioReadSize);
		audioMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		audioMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * Asks both loops to end their streams; the recorder finishes on its own afterwards.
	 */
	public final void stopRecording() {
		// Takes effect only while a recording runs and its video stream has not finished. A second
		// call just sets the same flags again.
		if (recording && !videoEncodeFinished.get()) {
			endOfStreamRequested.set(true);
			stopping.set(true);
		}
	}

	/**
	 * Writes one encoded video buffer once the muxer runs, starting from the first key frame.
	 * Returns true at the end of the stream.
	 */
	public final boolean drainVideoBuffer(final int index) {
		final ByteBuffer data = videoEncoder.getOutputBuffer(index);
		// Codec config buffers are not written as samples. Setting size to 0 skips the write, but
		// the buffer is still released below.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			bufferInfo.size = 0;
		}
		if (data != null && bufferInfo.size > 0 && muxerStarted.get()) {
			// Frames before the first key frame are dropped, so the file starts with a frame that
			// can be decoded on its own.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
				firstVideoKeyFrameWritten.set(true);
			}
			if (firstVideoKeyFrameWritten.get()) {
				// Limits the buffer to the valid bytes that bufferInfo describes.
				data.position(bufferInfo.offset);
				data.limit(bufferInfo.offset + bufferInfo.size);
				synchronized (muxerLock) {
					muxer.writeSampleData(videoTrackIndex, data, bufferInfo);
				}
				videoKeyFrameWritten = true;
			}
		}
		// Every output buffer is returned to the codec, whether or not it was written.
		videoEncoder.releaseOutputBuffer(index, false);
		return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
	}

	/**
	 * Writes one encoded audio buffer once the muxer runs. Returns true at the end of the stream.
	 */
	public final boolean drainOutput(final int index) {
		final ByteBuffer data = audioMediaCodec.getOutputBuffer(index);
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			bufferInfo.size = 0;
		}
		// Audio is also dropped until the first video key frame, so both tracks start at that
		// point.
		if (data != null && bufferInfo.size > 0 && muxerStarted.get() && firstVideoKeyFrameWritten.get()) {
			data.position(bufferInfo.offset);
			data.limit(bufferInfo.offset + bufferInfo.size);
			synchronized (muxerLock) {
				// Checked under the lock because releaseEncoders may already have released the
				// muxer.
				if (muxer != null) {
					muxer.writeSampleData(audioTrackIndex, data, bufferInfo);
				}
			}
		}
		audioMediaCodec.releaseOutputBuffer(index, false);
		return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
	}

	/**
	 * True when a key frame reached the file, which then exists.
	 */
	public final boolean hasVideoKeyFrame(final ContextHolder output) {
		final File file = (File) output.value;
		// Both conditions are needed: a key frame was written, and the output file exists on disk.
		return videoKeyFrameWritten && file.exists();
	}

	/**
	 * Releases the codecs, the microphone and the input surface; safe to call twice.
	 */
	public final synchronized void releaseEncoders() {
		// The surface is removed from the pipeline before it is released, so the pipeline stops
		// drawing into it.
		if (inputSurface != null) {
			if (session.renderPipeline != null) {
				session.renderPipeline.removeSlaveSurface(inputSurface.hashCode());
			}
			inputSurface.release();
			inputSurface = null;
		}
		if (videoEncoder != null) {
			videoEncoder.release();
			videoEncoder = null;
		}
		if (audioMediaCodec != null) {
			audioMediaCodec.release();
			audioMediaCodec = null;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		synchronized (muxerLock) {
			if (muxer != null) {
				muxer.release();
				muxer = null;
			}
		}
		// Clearing these flags lets a new startRecording pass its recording check.
		running = false;
		recording = false;
	}

	/**
	 * Reports the end of a recording that was cut off by closing the camera to its listener on the
	 * main thread.
	 */
	public final void notifyFinished(final boolean released) {
		final AudioEncodeListener callback = pendingCallback;
		// The callback is taken and cleared first, so each recording is reported at most once.
		pendingCallback = null;
		if (callback != null) {
			// The report is posted to the main looper as TaskRunnable kind 6, with the listener
			// wrapped in an EncoderHolder and an empty EncodedFrame.
			new Handler(Looper.getMainLooper()).post(new TaskRunnable(new EncoderHolder(callback), 6, new EncodedFrame()));
		}
	}

	/**
	 * Runs after the video loop: waits for the audio loop, releases the encoders, and quits the
	 * worker when the session asked for it meanwhile.
	 */
	public final class FinishTask implements Runnable {
		@Override
		public final void run() {
			// The wait for the audio thread is capped at 3000 ms, and the encoders are released
			// after that either way.
			final long deadline = System.currentTimeMillis() + 3000L;
			running = false;
			while (!finished.get() && System.currentTimeMillis() < deadline) {
				try {
					// The flag is polled every 10 ms. An interrupt ends the wait at once.
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					break;
				}
			}
			releaseEncoders();
			// Cleared so that a later notifyFinished reports nothing for this recording.
			pendingCallback = null;
			finishTask = null;
			// The worker quits only if release was asked for in the meantime. Otherwise it stays
			// up for the next recording.
			if (releaseRequested.get()) {
				workerThread.quitSafely();
			}
		}
	}
}
