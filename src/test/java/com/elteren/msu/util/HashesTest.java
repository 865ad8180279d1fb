package com.elteren.msu.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HashesTest {
    @TempDir
    Path dir;

    @Test
    void digestsAreLowercaseHexOfTheContent() throws Exception {
        Path file = Files.writeString(dir.resolve("abc.jar"), "abc");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hashes.sha1Fresh(file));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", Hashes.sha512Fresh(file));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashes.sha256Text("abc"));
        assertEquals(Hashes.sha256Text(""), Hashes.sha256Text(null));
    }

    @Test
    void cachedSha1SeesAChangedSizeOrModificationTime() throws Exception {
        Path file = Files.writeString(dir.resolve("mod.jar"), "one");
        FileTime time = FileTime.fromMillis(1_700_000_000_000L);
        Files.setLastModifiedTime(file, time);
        assertEquals(Hashes.sha1Fresh(file), Hashes.sha1(file));

        Files.writeString(file, "three");
        Files.setLastModifiedTime(file, time);
        assertEquals(Hashes.sha1Fresh(file), Hashes.sha1(file), "size changed");

        Files.writeString(file, "seven");
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_700_000_005_000L));
        assertEquals(Hashes.sha1Fresh(file), Hashes.sha1(file), "same size, mtime changed");
    }
}
