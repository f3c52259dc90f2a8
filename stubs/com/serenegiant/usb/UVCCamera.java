// Stand-in for the UVC camera library's camera: a USB video device giving 1080p/720p/480p frames of test bars.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UVCCamera {
	private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};
	private static final int FPS = 30;

	private final UVCParam param;
	private final UVCControl control = new UVCControl();
	private USBMonitor.UsbControlBlock ctrlBlock;
	private Size previewSize;
	private Object surface;
	private boolean previewing;
	private int frameCount;

	public UVCCamera(UVCParam param) {
		this.param = param;
	}

	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		this.ctrlBlock = ctrlBlock;
		Size wanted = param != null ? param.previewSize : null;
		Size found = wanted != null ? find(wanted.width, wanted.height) : null;
		previewSize = found != null ? found : getSupportedSizeList().get(0);
	}

	/**
	 * Always gives the same three 30 fps sizes with type 0, whatever device is open, while the
	 * library's camera lists the sizes that the connected device itself reports.
	 */
	public List<Size> getSupportedSizeList() {
		List<Size> sizes = new ArrayList<>();
		for (int[] wh : SIZES) {
			sizes.add(new Size(0, wh[0], wh[1], FPS, new ArrayList<>(Collections.singletonList(FPS))));
		}
		return sizes;
	}

	private Size find(int width, int height) {
		for (Size size : getSupportedSizeList()) {
			if (size.width == width && size.height == height) return size;
		}
		return null;
	}

	public synchronized Size getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(Size size) {
		setPreviewSize(size.width, size.height);
	}

	public synchronized void setPreviewSize(int width, int height) {
		// A refused size leaves the camera with none set, as a failed format negotiation does.
		previewSize = find(width, height);
		if (previewSize == null) throw new IllegalArgumentException("unsupported size " + width + "x" + height);
	}

	/** A Surface or SurfaceTexture that the frames go to. */
	public synchronized void setPreviewDisplay(Object surface) {
		this.surface = surface;
	}

	public synchronized Object getPreviewDisplay() {
		return surface;
	}

	public synchronized void startPreview() {
		if (ctrlBlock == null) throw new IllegalStateException("camera not open");
		// No frames flow until a size is set.
		previewing = previewSize != null;
	}

	public synchronized void stopPreview() {
		previewing = false;
	}

	public synchronized boolean isPreviewing() {
		return previewing;
	}

	public synchronized UVCControl getControl() {
		return control;
	}

	public synchronized UsbDevice getDevice() {
		return ctrlBlock != null ? ctrlBlock.getDevice() : null;
	}

	public void destroy() {
		destroy(false);
	}

	// The control block belongs to the monitor, which closes it; the camera only lets go.
	public synchronized void destroy(boolean isSilent) {
		previewing = false;
		surface = null;
		ctrlBlock = null;
		previewSize = null;
	}

	/** The current frame: colour bars that move one step each frame, at the preview size. */
	public synchronized Bitmap getFrame() {
		if (previewSize == null) return null;
		int w = previewSize.width;
		int h = previewSize.height;
		int shift = frameCount++ % w;
		int[] bars = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
		int[] row = new int[w];
		for (int x = 0; x < w; x++) {
			row[x] = bars[((x + shift) % w) * bars.length / w];
		}
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// The lower part is a grey ramp, so the picture is not flat vertically.
			if (y < h * 3 / 4) {
				System.arraycopy(row, 0, pixels, y * w, w);
			} else {
				for (int x = 0; x < w; x++) {
					int g = x * 255 / (w - 1);
					pixels[y * w + x] = 0xFF000000 | (g << 16) | (g << 8) | g;
				}
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
