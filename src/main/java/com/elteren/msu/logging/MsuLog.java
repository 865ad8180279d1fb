/*
 * Routes MSU messages to two places: server-log methods go through the selected LogBackend, while
 * console methods print straight to System.out or System.err with the [MSU] prefix. MsuOutputLine
 * values pass through an MsuOutputRouter built from the current server-log formatting flags. INFO
 * lines reuse one cached router, while warn and error lines get a fresh router bound to that
 * level's method. The colour mode is resolved by precedence: the CLI setting first, then the
 * MSU_COLOR environment variable, then the configured mode.
 */
package com.elteren.msu.logging;

import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.output.KeyValueType;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.MsuOutputRouter;
import com.elteren.msu.output.MsuOutputSink;

import java.util.function.Consumer;

public final class MsuLog {
    public static final String PREFIX = "[MSU] ";

    public enum Level {
        INFO,
        WARN,
        ERROR
    }

    /**
     * Never null, because configure maps null to ALWAYS.
     */
    private static volatile ConsoleColorMode configuredMode = ConsoleColorMode.ALWAYS;
    /**
     * Null means no CLI override, so effectiveMode falls through to the environment and then the
     * config.
     */
    private static volatile ConsoleColorMode cliMode;
    private static volatile boolean serverLogMinecraftFormatting;
    private static volatile boolean serverLogExternalMinecraftFormatting;
    private static volatile MsuOutputRouter loggingRouter;

    private MsuLog() {}

    public static void configure(ConsoleColorMode mode) {
        configuredMode = mode == null ? ConsoleColorMode.ALWAYS : mode;
    }

    public static void configureCli(ConsoleColorMode mode) {
        cliMode = mode;
    }

    public static void configureServerLogFormatting(boolean active) {
        // The single-argument form always clears the external flag.
        configureServerLogFormatting(active, false);
    }

    /**
     * External is only kept while formatting is active. Clearing the router makes the next line
     * build one with the new flags, since a router keeps the flags it was built with. The lock is
     * the one router builds under, so no router with the old flags is stored after the reset.
     */
    public static synchronized void configureServerLogFormatting(boolean active, boolean external) {
        serverLogMinecraftFormatting = active;
        serverLogExternalMinecraftFormatting = active && external;
        loggingRouter = null;
    }

    public static ConsoleColorMode effectiveMode() {
        ConsoleColorMode mode = cliMode;
        if (mode != null) {
            return mode;
        }
        // A blank variable counts as unset, so MSU_COLOR="  " falls through to configuredMode.
        String env = System.getenv("MSU_COLOR");
        if (env != null && !env.isBlank()) {
            return ConsoleColorMode.parse(env);
        }
        return configuredMode;
    }

    /** Server / SLF4J path. */
    public static void info(String message) {
        serverLog().info(plain(message));
    }

    public static void info(MsuOutputLine line) {
        router().emit(line, MsuOutputSink.SERVER_LOG);
    }

    public static void infoConfigPair(String label, String value) {
        info(MsuOutputBuilder.lineKeyValue(label, value, KeyValueType.CONFIG));
    }

    public static void warn(String message) {
        serverLog().warn(plain(message));
    }

    public static void warn(MsuOutputLine line) {
        // A new router is built on each call so the line reaches the backend's warn method; it is
        // never cached, so it always reflects the current flags.
        levelRouter(serverLog()::warn).emit(line, MsuOutputSink.SERVER_LOG);
    }

    public static void error(String message) {
        serverLog().error(plain(message));
    }

    public static void error(MsuOutputLine line) {
        levelRouter(serverLog()::error).emit(line, MsuOutputSink.SERVER_LOG);
    }

    /** Wrapper / CLI console path. */
    public static void consoleInfo(String message) {
        // Skips LogBackends entirely, so wrapper console output never goes through SLF4J.
        System.out.println(PREFIX + plain(message));
    }

    public static void consoleInfo(MsuOutputLine line) {
        router().emit(line, MsuOutputSink.WRAPPER_CONSOLE);
    }

    public static void consoleWarn(String message) {
        System.out.println(PREFIX + plain(message));
    }

    public static void consoleError(String message) {
        System.err.println(PREFIX + plain(message));
    }

    public static String renderForTest(ConsoleColorMode mode, boolean consoleAvailable, boolean noColor, Level level, String message) {
        return plain(message);
    }

    public static String renderConsoleForTest(ConsoleColorMode mode, boolean consoleAvailable, boolean noColor, Level level, String message) {
        return PREFIX + plain(message);
    }

    private static MsuOutputRouter router() {
        MsuOutputRouter router = loggingRouter;
        if (router != null) {
            return router;
        }
        synchronized (MsuLog.class) {
            router = loggingRouter;
            if (router == null) {
                // The server-log sink from LogBackends resolves the backend at emit time, so INFO
                // lines reach whichever backend is chosen then.
                loggingRouter = router = new MsuOutputRouter(
                        null,
                        LogBackends.serverLogSink(),
                        System.out::println,
                        null,
                        serverLogMinecraftFormatting,
                        serverLogExternalMinecraftFormatting);
            }
            return router;
        }
    }

    /** Like router, but its server-log sink logs at the given level. */
    private static MsuOutputRouter levelRouter(Consumer<String> serverLogSink) {
        // Unlike router, this reads the two formatting flags without taking the lock.
        return new MsuOutputRouter(null, serverLogSink, System.out::println, null,
                serverLogMinecraftFormatting, serverLogExternalMinecraftFormatting);
    }

    private static LogBackend serverLog() {
        return LogBackends.server();
    }

    private static String plain(String message) {
        // Null messages become empty strings, so every sink receives a non-null value.
        return message == null ? "" : message;
    }
}
