/*
 * Runs StartScreen through JUnit from a plain main method and prints each failure's stack trace to
 * stderr.
 */
package com.miravel.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command's entry: runs StartScreen under Robolectric and exits, since Robolectric's
 * main-looper thread would keep the JVM alive.
 */
public final class Start {
    private Start() {
    }

    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(StartScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit status 1 marks any failure, 0 a full pass.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
