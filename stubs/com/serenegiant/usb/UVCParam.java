// Stand-in for the UVC camera library's open parameters: the wanted preview size and flags.
package com.serenegiant.usb;

public class UVCParam {
	public final Size previewSize;
	public final int flags;

	public UVCParam(Size previewSize, int flags) {
		this.previewSize = previewSize;
		this.flags = flags;
	}
}
