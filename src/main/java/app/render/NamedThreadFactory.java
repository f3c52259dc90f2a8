/*
 * Thread factory that names each thread by kind plus a running number from a per-factory counter
 * starting at 0. Example: a kind-2 factory names its first two threads "Mvideo_capture0" and
 * "Mvideo_capture1"; kinds other than 0 to 2 use "arch_disk_io_".
 */
package app.render;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    /**
     * Atomic, so concurrent newThread calls never receive the same number.
     */
    public final AtomicInteger counter;

    /**
     * Instantiates a new Named thread factory.
     */
    public NamedThreadFactory(final int kind) {
		this.kind = kind;
        counter = new AtomicInteger(0);
    }

    @Override
    public final Thread newThread(Runnable runnable) {

		return switch (kind) {
			case 0 -> new Thread(runnable, "Dimage_capture" + counter.getAndIncrement());
			// The prefix is read from CaptureDefaults.threadPrefix each time a thread is made.
			case 1 -> new Thread(runnable, CaptureDefaults.threadPrefix + "image_capture" + counter.getAndIncrement());
			case 2 -> new Thread(runnable, "Mvideo_capture" + counter.getAndIncrement());
			default -> {
				final Thread result = new Thread(runnable);
				result.setName("arch_disk_io_" + counter.getAndIncrement());
				yield result;
			}
		};
    }
}
