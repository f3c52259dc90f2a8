/*
 * A contract with two lifecycle calls that take no arguments and return nothing.
 */
package app.render;

/**
 * What a per-device camera session offers its manager: start and stop.
 */
public interface CameraState {
	void startPreview();

	void stopCamera();
}
