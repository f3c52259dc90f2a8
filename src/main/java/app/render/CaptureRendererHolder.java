/*
 * Marker interface that extends IRendererHolder with no added members.
 */
package app.render;

import com.serenegiant.opengl.renderer.IRendererHolder;

public interface CaptureRendererHolder extends IRendererHolder {

}
