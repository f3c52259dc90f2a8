package app.ui.util;

/**
 * Delayed task that forwards to Toaster.dismiss().
 */
public final class ToastDismissTask implements Runnable {
	/**
	 * Toaster.show posts this with a delay. Toaster.dismiss removes it if another message replaces
	 * the current one first.
	 */
	@Override
	public final void run() {
		Toaster.dismiss();
	}
}
