/*
 * Wraps an SLF4J logger named "msu" that is obtained through reflection, and forwards each level
 * by looking up the matching single-String method at call time.
 */
package com.elteren.msu.logging;

/**
 * Logs through SLF4J via reflection, so there is no compile-time SLF4J dependency.
 */
final class Slf4jLogBackend implements LogBackend {
    private final Object logger;

    private Slf4jLogBackend(Object logger) {
        this.logger = logger;
    }

    /**
     * Any Throwable, including missing classes or linkage errors, gives null, which LogBackends
     * treats as the signal to use the console.
     */
    static Slf4jLogBackend tryCreate() {
        try {
            Class<?> factory = Class.forName("org.slf4j.LoggerFactory");
            Object logger = factory.getMethod("getLogger", String.class).invoke(null, "msu");
            return new Slf4jLogBackend(logger);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void info(String message) {
        invoke("info", message);
    }

    @Override
    public void warn(String message) {
        invoke("warn", message);
    }

    @Override
    public void error(String message) {
        invoke("error", message);
    }

    private void invoke(String method, String message) {
        try {
            logger.getClass().getMethod(method, String.class).invoke(logger, message == null ? "" : message);
        } catch (ReflectiveOperationException exception) {
            // If the method cannot be found or invoked, the message goes to console info whatever
            // its level.
            ConsoleLogBackend.INSTANCE.info(message);
        }
    }
}
