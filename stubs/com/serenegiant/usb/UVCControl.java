// Stand-in for the UVC camera library's camera controls: white balance, kept as set.
package com.serenegiant.usb;

public class UVCControl {
	private boolean whiteBalanceAuto = true;
	private int whiteBalance = 5000;

	public synchronized void setWhiteBalanceAuto(boolean auto) {
		whiteBalanceAuto = auto;
	}

	public synchronized boolean getWhiteBalanceAuto() {
		return whiteBalanceAuto;
	}

	/**
	 * Only stored here; the library sends it to the camera.
	 */
	public synchronized void setWhiteBalance(int kelvin) {
		whiteBalance = kelvin;
	}

	public synchronized int getWhiteBalance() {
		return whiteBalance;
	}
}
