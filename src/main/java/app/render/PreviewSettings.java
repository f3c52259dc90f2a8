/*
 * Holds preview options in a Bundle; clone copies the Bundle too, so keys changed on a copy leave
 * the original alone.
 */
package app.render;

import android.os.Bundle;

public final class PreviewSettings implements Cloneable {
	public Bundle bundle;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		PreviewSettings clone = (PreviewSettings) super.clone();
		clone.bundle = (Bundle) this.bundle.clone();
		return clone;
	}
}
