/*
 * Immutable carrier of a reason code; REASON_BUSY names the one value that is singled out.
 */
package app.render;

/**
 * An error report for a device: reason 2 means the camera is busy, anything else an unknown
 * failure. Both ask the user to replug the device.
 */
public final class PendingRequest {
	public static final int REASON_BUSY = 2;

	public final int reason;

	public PendingRequest(final int reason) {
		this.reason = reason;
	}
}
