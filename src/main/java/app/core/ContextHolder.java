/*
 * An immutable pair of an int tag and an untyped value. Readers cast value according to kind:
 * AudioEncodeTask casts it to File and PermissionFragment to PermissionResultCallback.
 */
package app.core;

/**
 * A value tagged with what it holds: kind 8 the video output file, kind 9 a permission callback,
 * otherwise a context.
 */
public final class ContextHolder {
	public final int kind;
	public final Object value;

	public ContextHolder(final int kind, final Object value) {
		this.kind = kind;
		this.value = value;
	}
}
