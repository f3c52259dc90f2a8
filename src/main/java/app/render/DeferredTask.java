/*
 * Runnable whose action is chosen by kind. Kinds 0 and 1 trace intArg and post the payload string
 * to a RecordingCallback, and every other kind stores the Serializable payload in a
 * ParcelableHolder's writer under intArg.
 */
package app.render;

import java.io.IOException;
import java.io.Serializable;

import data.DataWriter;
import data.ParcelableHolder;
import app.ui.RecordingCallback;
import trace.LogTracer;

public final class DeferredTask implements Runnable {

	public final Object target;
	public final int intArg;
	public final Object payload;
	public final int kind;

	/**
	 * Only kinds 0 and 1 suit this constructor; any other kind makes run cast the
	 * RecordingCallback to ParcelableHolder and throw ClassCastException.
	 */
	public DeferredTask(final int intArg, final RecordingCallback target, final String payload, final IOException exception, final int kind) {
		this.kind = kind;
		this.intArg = intArg;
		this.target = target;
		this.payload = payload;
	}

	/**
	 * Fixes kind to 2, so run takes the default branch and writes to the holder.
	 */
	public DeferredTask(final ParcelableHolder target, final int intArg, final Serializable payload) {
		this.kind = 2;
		this.target = target;
		this.intArg = intArg;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				LogTracer.trace(intArg);
				((RecordingCallback) target).postMessage((String) payload);
			} break;
			case 1: {
				LogTracer.trace(intArg);
				((RecordingCallback) target).postMessage((String) payload);
			} break;
			default: {
				final DataWriter dataWriter = ((ParcelableHolder) target).writer;
				dataWriter.put(intArg, (Serializable) payload);
			}
		}
	}
}
