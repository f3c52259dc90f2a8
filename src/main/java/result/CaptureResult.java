/*
 * Plain mutable holder; the capture code reads only file, and the other fields stay null unless
 * set.
 */
package result;

import java.io.File;

/**
 * Output options of a still picture: file is the JPEG file. c to f stand for the other outputs
 * (content resolver, collection, values, stream) that this app never sets.
 */
public final class CaptureResult {
	public File file;
	public Object c;
	public Object d;
	public Object e;
	public Object f;
}
