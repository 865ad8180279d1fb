package com.elteren.msu.logging;

/**
 * Writes info and warn messages to System.out and error messages to System.err.
 */
public final class ConsoleLogBackend implements LogBackend {
    public static final ConsoleLogBackend INSTANCE = new ConsoleLogBackend();

    private ConsoleLogBackend() {
    }

    @Override
    public void info(String message) {
        // A null message prints an empty line. Warnings share stdout with info; only errors go to
        // stderr.
        System.out.println(message == null ? "" : message);
    }

    @Override
    public void warn(String message) {
        System.out.println(message == null ? "" : message);
    }

    @Override
    public void error(String message) {
        System.err.println(message == null ? "" : message);
    }
}
