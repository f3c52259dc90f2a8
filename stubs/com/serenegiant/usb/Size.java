// Stand-in for the UVC camera library's frame size: a format type, width, height and frame rates.
package com.serenegiant.usb;

import java.io.Serializable;
import java.util.List;

public class Size implements Serializable {
	private static final long serialVersionUID = 1L;

	public int type;
	public int width;
	public int height;
	public int fps;
	public List<Integer> fpsList;

	// Gson builds it field by field.
	public Size() {
	}

	public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.fpsList = fpsList;
	}

	@Override
	public String toString() {
		return width + "x" + height + "@" + fps;
	}
}
