package com.elteren.msu.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Reads the end of a server log for boot-failure diagnostics.
 */
public final class LogTailReader {
    /**
     * The same 256 KiB window the boot watchdog reads per poll.
     */
    private static final int MAX_TAIL_BYTES = 256 * 1024;

    private LogTailReader() {
    }

    /**
     * Returns the last 256 KiB of the file decoded as UTF-8, so the newest lines are always
     * included. A missing or unreadable file gives "", never null. A start inside a multi-byte
     * character decodes as a replacement character.
     */
    public static String readTail(Path logPath) {
        try (FileChannel channel = FileChannel.open(logPath, StandardOpenOption.READ)) {
            long size = channel.size();
            long start = Math.max(0, size - MAX_TAIL_BYTES);
            ByteBuffer buffer = ByteBuffer.allocate((int) (size - start));
            channel.position(start);
            // A single read may fill only part of the buffer; stop at end of file.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            buffer.flip();
            return StandardCharsets.UTF_8.decode(buffer).toString();
        } catch (IOException exception) {
            return "";
        }
    }
}
