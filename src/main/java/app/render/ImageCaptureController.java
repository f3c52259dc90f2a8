/*
 * Owns a dedicated handler thread for GL work and a primary surface backed by a SurfaceTexture,
 * whose creation and destruction are reported to the optional RendererHolderCallback. The
 * constructor starts the thread, posts a RendererReleaseTask there, and then builds the primary
 * surface on the calling thread. Slave surfaces sit in a map keyed by id and guarded by the map's
 * own lock, so any thread may add, remove or look them up. release() must be the last call.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.serenegiant.opengl.renderer.RendererHolderCallback;

import java.util.HashMap;

/**
 * The session's render pipeline: a primary surface the camera draws into, copied to the slave
 * surfaces (the preview view, a recorder's input) with the mirror and rotation applied. Its GL
 * context lives on its own thread; still capture reads frames there through captureSource.
 */
public final class ImageCaptureController implements CaptureRendererHolder {
	public final RendererHolderCallback callback;
	public final HandlerThread glThread;
	public final Handler glHandler;
	public final CaptureConfig captureSource;
	public CaptureGlContext glContext;
	/**
	 * Volatile, so a write on one thread is seen by other threads, such as tasks on the GL thread,
	 * without locking.
	 */
	public volatile int width;
	public volatile int height;
	public volatile int mirror;
	public volatile int rotation;
	public SurfaceTexture primaryTexture;
	public Surface primarySurface;
	/**
	 * Every access holds this map's lock, and putting an id that is already there replaces its
	 * surface.
	 */
	public final HashMap<Integer, Object> slaves = new HashMap<>();

	public ImageCaptureController(final int width, final int height, final Object sharedContext,
			final int maxClientVersion, final int flags, final RendererHolderCallback callback) {
		this.width = width;
		this.height = height;
		this.callback = callback;
		this.captureSource = new CaptureConfig(this);
		this.glThread = new HandlerThread("RendererHolder");
		this.glThread.start();
		this.glHandler = new Handler(this.glThread.getLooper());
		// Posted before anything else, so the handler's FIFO order makes it the first task to run
		// on the GL thread.
		this.glHandler.post(new RendererReleaseTask(this, 1));
		createPrimary();
	}

	private void createPrimary() {
		primaryTexture = new SurfaceTexture(CaptureConfig.TEXTURE_ID);
		// Frames drawn into the surface take the current width and height.
		primaryTexture.setDefaultBufferSize(width, height);
		primarySurface = new Surface(primaryTexture);
		if (callback != null) {
			callback.onPrimarySurfaceCreate(primarySurface);
		}
	}

	/**
	 * Destruction is reported while the surface is still valid. Nulling the fields makes a second
	 * call do nothing.
	 */
	private void releasePrimary() {
		if (primarySurface != null) {
			if (callback != null) {
				callback.onPrimarySurfaceDestroy();
			}
			primarySurface.release();
			primaryTexture.release();
			primarySurface = null;
			primaryTexture = null;
		}
	}

	@Override
	public final Surface getPrimarySurface() {
		return primarySurface;
	}

	/**
	 * A new size rebuilds the primary surface, so a running preview is restarted on the new one.
	 */
	@Override
	public final void updatePrimarySize(final int width, final int height) {
		// An unchanged size returns at once, so repeated calls don't rebuild the surface or send
		// destroy and create reports.
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			releasePrimary();
			createPrimary();
		}
	}

	@Override
	public final void addSlaveSurface(final int id, final Object surface, final boolean isRecordable) {
		synchronized (slaves) {
			slaves.put(id, surface);
		}
	}

	@Override
	public final void removeSlaveSurface(final int id) {
		synchronized (slaves) {
			slaves.remove(id);
		}
	}

	@Override
	public final void removeSlaveSurfaceAll() {
		synchronized (slaves) {
			slaves.clear();
		}
	}

	@Override
	public final boolean isEnabled(final int id) {
		synchronized (slaves) {
			return slaves.containsKey(id);
		}
	}

	@Override
	public final void setMirrorMode(final int mirror) {
		this.mirror = mirror;
	}

	@Override
	public final int getMirrorMode() {
		return mirror;
	}

	@Override
	public final void rotateTo(final int degree) {
		this.rotation = degree;
	}

	/** Runs a task on the GL thread. */
	public final void post(final Runnable task) {
		glHandler.post(task);
	}

	@Override
	public final void release() {
		removeSlaveSurfaceAll();
		releasePrimary();
		// quitSafely still runs messages already queued, so this teardown task executes on the GL
		// thread before the looper stops.
		glHandler.post(new RendererReleaseTask(this, 0));
		glThread.quitSafely();
	}
}
