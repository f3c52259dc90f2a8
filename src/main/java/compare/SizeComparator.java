/*
 * Raw Comparator whose kind decides what the arguments are cast to. Give it only Files for kinds 1
 * and 2, and Sizes for any other kind.
 */
package compare;

import com.serenegiant.usb.Size;

import java.io.File;
import java.util.Comparator;

/**
 * kind 1 sorts files by name, kind 2 by date with the newest first, kind 3 camera sizes with the
 * most pixels first.
 */
public final class SizeComparator implements Comparator {
	public final int kind;

	public SizeComparator(final int kind) {
		this.kind = kind;
	}

	@Override
	public final int compare(final Object a, final Object b) {
		switch (kind) {
			case 1:
				return ((File) a).getName().compareToIgnoreCase(((File) b).getName());
			case 2:
				return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
			default:
				final Size sa = (Size) a;
				final Size sb = (Size) b;
				// The products are computed as long, so large sizes can't overflow an int.
				// Comparing b before a puts larger sizes first, so 1920×1080 sorts before
				// 1280×720.
				return Long.compare((long) sb.width * sb.height, (long) sa.width * sa.height);
		}
	}
}
