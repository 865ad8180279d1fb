/*
 * Sends each output line to up to four destinations: chat and broadcast receive the line object,
 * while the server log and wrapper console receive rendered strings. emit works out the requested
 * sinks and renders plain text once. It then feeds each requested sink whose consumer is non-null,
 * so a null consumer turns that destination off. The server-log text depends on two construction
 * flags and on terminal colour support.
 */
package com.elteren.msu.output;

import com.elteren.msu.logging.LogBackends;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

public final class MsuOutputRouter {
    private final Consumer<MsuOutputLine> chatSink;
    private final Consumer<String> serverLogSink;
    private final Consumer<String> wrapperConsoleSink;
    private final Consumer<MsuOutputLine> broadcastSink;
    private final boolean serverLogMinecraftFormatting;
    /**
     * Read only when serverLogMinecraftFormatting is true. It passes § codes through unconverted.
     */
    private final boolean serverLogExternalMinecraftFormatting;

    public MsuOutputRouter(Consumer<MsuOutputLine> chatSink, Consumer<String> serverLogSink, Consumer<String> wrapperConsoleSink, Consumer<MsuOutputLine> broadcastSink) {
        this(chatSink, serverLogSink, wrapperConsoleSink, broadcastSink, false);
    }

    public MsuOutputRouter(
            Consumer<MsuOutputLine> chatSink,
            Consumer<String> serverLogSink,
            Consumer<String> wrapperConsoleSink,
            Consumer<MsuOutputLine> broadcastSink,
            boolean serverLogMinecraftFormatting
    ) {
        this(chatSink, serverLogSink, wrapperConsoleSink, broadcastSink, serverLogMinecraftFormatting, false);
    }

    public MsuOutputRouter(
            Consumer<MsuOutputLine> chatSink,
            Consumer<String> serverLogSink,
            Consumer<String> wrapperConsoleSink,
            Consumer<MsuOutputLine> broadcastSink,
            boolean serverLogMinecraftFormatting,
            boolean serverLogExternalMinecraftFormatting
    ) {
        this.chatSink = chatSink;
        this.serverLogSink = serverLogSink;
        this.wrapperConsoleSink = wrapperConsoleSink;
        this.broadcastSink = broadcastSink;
        this.serverLogMinecraftFormatting = serverLogMinecraftFormatting;
        this.serverLogExternalMinecraftFormatting = serverLogExternalMinecraftFormatting;
    }

    /**
     * No chat or broadcast. The log goes through LogBackends and the console to standard output.
     */
    public static MsuOutputRouter loggingOnly() {
        return new MsuOutputRouter(null, LogBackends.serverLogSink(), System.out::println, null, false);
    }

    public static MsuOutputRouter wrapperConsoleOnly() {
        return new MsuOutputRouter(null, null, System.out::println, null, false);
    }

    public void emit(MsuOutputLine line, MsuOutputSink... sinks) {
        // No sinks, a null array, or an array holding only nulls all fall back to SERVER_LOG
        // alone.
        Set<MsuOutputSink> set = sinks == null || sinks.length == 0 ? EnumSet.of(MsuOutputSink.SERVER_LOG) : EnumSet.noneOf(MsuOutputSink.class);
        if (sinks != null) {
            for (MsuOutputSink sink : sinks) {
                if (sink != null) set.add(sink);
            }
            if (set.isEmpty()) set.add(MsuOutputSink.SERVER_LOG);
        }
        String plain = PlainTextRenderer.render(line);
        if (set.contains(MsuOutputSink.CHAT) && chatSink != null) chatSink.accept(line);
        if (set.contains(MsuOutputSink.SERVER_LOG) && serverLogSink != null) {
            serverLogSink.accept(renderServerLog(line, plain));
        }
        if (set.contains(MsuOutputSink.WRAPPER_CONSOLE) && wrapperConsoleSink != null) {
            // Colour support is re-checked for each line. The "[MSU] " prefix is dimmed only when
            // colour is on.
            boolean color = TerminalRenderer.shouldColor();
            String body = TerminalRenderer.render(line, color);
            String prefix = color ? MsuAnsiTheme.muted("[MSU] ") : "[MSU] ";
            wrapperConsoleSink.accept(prefix + body);
        }
        if (set.contains(MsuOutputSink.BROADCAST) && broadcastSink != null) {
            broadcastSink.accept(line);
            // Broadcast lines also reach the server log, but only once. For example, emit(line,
            // CHAT, BROADCAST) writes chat, then broadcast, then one server-log entry.
            if (!set.contains(MsuOutputSink.SERVER_LOG) && serverLogSink != null) {
                serverLogSink.accept(renderServerLog(line, plain));
            }
        }
    }

    /**
     * Makes the server-log choice without side effects, using the flags passed in, and returns the
     * text with the renderer that produced it. Here the colour path uses StyledModsOutput with
     * AnsiStyleSink.
     */
    public static ServerLogRenderResult renderServerLogForTest(MsuOutputLine line, String plain, boolean bfcFormatting, boolean colourEnabled) {
        if (bfcFormatting) {
            return new ServerLogRenderResult(StyledModsOutput.render(line, BfcHexStyleSink.INSTANCE), ServerLogRendererId.BFC_HEX);
        }
        if (colourEnabled) {
            return new ServerLogRenderResult(StyledModsOutput.render(line, AnsiStyleSink.INSTANCE), ServerLogRendererId.ANSI_TERMINAL);
        }
        return new ServerLogRenderResult(plain, ServerLogRendererId.PLAIN);
    }

    /**
     * With Minecraft formatting on, external keeps raw § text and otherwise it is converted to
     * ANSI or stripped. With it off, this falls back to the four-argument overload.
     */
    public static ServerLogRenderResult renderServerLogForTest(MsuOutputLine line, String plain, boolean minecraftFormatting, boolean colourEnabled, boolean externalFormatting) {
        if (minecraftFormatting) {
            String formatted = StyledModsOutput.render(line, BfcHexStyleSink.INSTANCE);
            if (externalFormatting) return new ServerLogRenderResult(formatted, ServerLogRendererId.BFC_HEX);
            return new ServerLogRenderResult(
                    MinecraftFormattingConverter.convert(formatted, colourEnabled),
                    colourEnabled ? ServerLogRendererId.EMBEDDED_MINECRAFT_ANSI : ServerLogRendererId.PLAIN);
        }
        return renderServerLogForTest(line, plain, false, colourEnabled);
    }

    /**
     * There are three outcomes: raw § text for external formatting, § text converted to ANSI or
     * stripped, or TerminalRenderer output, which becomes the shared plain text when there is no
     * colour.
     */
    private String renderServerLog(MsuOutputLine line, String plain) {
        if (this.serverLogMinecraftFormatting) {
            String formatted = StyledModsOutput.render(line, BfcHexStyleSink.INSTANCE);
            if (this.serverLogExternalMinecraftFormatting) return formatted;
            return MinecraftFormattingConverter.convert(formatted, TerminalRenderer.shouldColor());
        }
        if (TerminalRenderer.shouldColor()) return TerminalRenderer.render(line, true);
        return plain;
    }

    /**
     * Each line is dispatched on its own with the same sinks, so the fallback to SERVER_LOG is
     * worked out again per line.
     */
    public void emitAll(Iterable<MsuOutputLine> lines, MsuOutputSink... sinks) {
        for (MsuOutputLine line : lines) {
            emit(line, sinks);
        }
    }
}
