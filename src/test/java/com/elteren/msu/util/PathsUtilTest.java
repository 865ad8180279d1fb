/*
 * Checks three cases of safeResolve: a plain relative name gives the joined path, a .. escape
 * throws IOException, and so does a path that leaves the server folder through a symbolic link.
 */
package com.elteren.msu.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Staged files and backups are written only through paths that stay inside the server folder. */
class PathsUtilTest {
    @Test
    void resolvesInsideAndRefusesEscapes(@TempDir Path server, @TempDir Path outside) throws IOException {
        assertEquals(server.resolve("mods/a.jar"), PathsUtil.safeResolve(server, "mods/a.jar"));
        assertThrows(IOException.class, () -> PathsUtil.safeResolve(server, "../escape.jar"));
        // The link itself sits inside the server folder, so only following it reveals the escape.
        Files.createSymbolicLink(server.resolve("link"), outside);
        assertThrows(IOException.class, () -> PathsUtil.safeResolve(server, "link/a.jar"));
    }
}
