/*
 * Static wrappers that pass their arguments straight to framework setters on LayerDrawable,
 * MediaDescription.Builder and StaticLayout.Builder, so callers can reach these setters through
 * one class.
 */
package app.permission;

import android.graphics.drawable.LayerDrawable;
import android.media.MediaDescription;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.Gravity;

public abstract class FrameworkCompat {

	public static void setLayerGravityCenter(LayerDrawable drawable) {
		// Only the layer at index 1, the second layer, is changed; layer 0 keeps its own gravity
		// and size, and the same index is used by setLayerSize below.
		drawable.setLayerGravity(1, Gravity.CENTER);
	}

	public static void setLayerSize(LayerDrawable drawable, int width, int height) {
		drawable.setLayerSize(1, width, height);
	}

	public static void setMediaUri(MediaDescription.Builder builder, Uri uri) {
		builder.setMediaUri(uri);
	}

	public static void setTextDirection(StaticLayout.Builder builder,
	                             TextDirectionHeuristic heuristic) {
		builder.setTextDirection(heuristic);
	}
}
