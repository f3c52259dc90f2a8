/*
 * Passes the preview TextureView's surface lifecycle on to the activity's camera host. When a
 * surface appears, it posts a SurfaceTask with argument 1 to the host's worker handler; when the
 * surface is destroyed, it posts one with argument 0. Both steps are skipped while the activity
 * has no camera host. Size changes and frame updates are ignored.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.render.SurfaceTask;
import app.render.UvcCameraHost;
import com.miravel.app.MainActivity;

public final class MainActivitySurfaceListener implements TextureView.SurfaceTextureListener {
  public final MainActivity activity;

  public MainActivitySurfaceListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    UvcCameraHost cameraHost = this.activity.cameraHost;
    if (cameraHost != null) {
      cameraHost.workerHandler.post(new SurfaceTask(cameraHost, surfaceTexture, 1));
    }
  }

  @Override
  public final void onSurfaceTextureSizeChanged(
          SurfaceTexture surfaceTexture,
          int width,
          int height) {}

  @Override
  public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    UvcCameraHost cameraHost = this.activity.cameraHost;
    if (cameraHost != null) {
      cameraHost.workerHandler.post(new SurfaceTask(cameraHost, surfaceTexture, 0));
    }
    // Returning false tells TextureView not to release the SurfaceTexture itself, so releasing it
    // is left to whoever handles it after the posted task.
    return false;
  }

  @Override
  public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
