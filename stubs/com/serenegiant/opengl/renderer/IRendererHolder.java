// Stand-in for the GL renderer library's holder interface: a primary surface the camera draws into, copied to slave surfaces.
package com.serenegiant.opengl.renderer;

import android.view.Surface;

public interface IRendererHolder {
	Surface getPrimarySurface();

	void updatePrimarySize(int width, int height);

	void addSlaveSurface(int id, Object surface, boolean isRecordable);

	void removeSlaveSurface(int id);

	void removeSlaveSurfaceAll();

	boolean isEnabled(int id);

	void setMirrorMode(int mirror);

	int getMirrorMode();

	void rotateTo(int degree);

	void release();
}
