/*
 * Chooses one process-wide server log backend on first use, SLF4J when its logger can be created
 * and the console otherwise, and caches it. serverKind, server and serverLogSink all trigger the
 * same lazy selection.
 */
package com.elteren.msu.logging;

import java.util.function.Consumer;

/**
 * Selects the server-side log backend. Wrapper-facing MSU output bypasses this layer.
 */
public final class LogBackends {
    public enum Kind {
        CONSOLE,
        SLF4J
    }

    /**
     * Null until the first selection; volatile so the unlocked read in ensureServerBackend sees a
     * fully built backend.
     */
    private static volatile LogBackend serverBackend;
    private static volatile Kind serverKind = Kind.CONSOLE;

    private LogBackends() {
    }

    public static Kind serverKind() {
        ensureServerBackend();
        return serverKind;
    }

    public static LogBackend server() {
        return ensureServerBackend();
    }

    /**
     * The backend is looked up for each message, not when the sink is made, so the sink can exist
     * before selection.
     */
    public static Consumer<String> serverLogSink() {
        return message -> server().info(message);
    }

    public static boolean isSlf4jPresent() {
        try {
            Class.forName("org.slf4j.LoggerFactory", false, LogBackends.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock once a backend exists, and the
     * re-read under the lock stops two threads from both creating one.
     */
    private static LogBackend ensureServerBackend() {
        LogBackend backend = serverBackend;
        if (backend != null) {
            return backend;
        }
        synchronized (LogBackends.class) {
            backend = serverBackend;
            if (backend != null) {
                return backend;
            }
            Slf4jLogBackend slf4j = Slf4jLogBackend.tryCreate();
            if (slf4j != null) {
                serverBackend = slf4j;
                serverKind = Kind.SLF4J;
            } else {
                serverBackend = ConsoleLogBackend.INSTANCE;
                serverKind = Kind.CONSOLE;
            }
            return serverBackend;
        }
    }
}
