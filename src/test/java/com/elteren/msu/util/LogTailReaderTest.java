package com.elteren.msu.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogTailReaderTest {
    @Test
    void readsTheEndOfALargeLogAndNothingForAMissingOne(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("latest.log");
        String last = "Mod 'Broken' (broken) provided by 'broken'\n";
        Files.writeString(log, "x".repeat(1024).concat("\n").repeat(1024) + last);
        String tail = LogTailReader.readTail(log);
        assertTrue(tail.endsWith(last));
        assertTrue(tail.length() < Files.size(log));
        assertEquals("", LogTailReader.readTail(dir.resolve("missing.log")));
    }
}
