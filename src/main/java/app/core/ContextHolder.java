package app.core;

/**
 * A value tagged with what it holds: kind 8 the video output file, kind 9 a permission callback,
 * otherwise a context.
 */
public final class ContextHolder {
	public final int kind;
	public final Object context;

	public ContextHolder(final int kind, final Object context) {
		this.kind = kind;
		this.context = context;
	}
}
