/*
 * Plain mutable holder, filled by PreviewCapture and read by CaptureTask.
 */
package app.render;

/**
 * One captured frame: RGBA bytes, four per pixel, rows from the top.
 */
public final class ImageFrame {
	public byte[] data;
	public int width;
	public int height;
}
