/*
 * Each validator gets one accepted and one refused URL, and a refusal must surface as IOException.
 */
package com.elteren.msu.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Remote mrpacks and Modrinth base overrides need HTTPS, except plain HTTP to this machine. */
class RemoteUrlPolicyTest {
    @Test
    void plainHttpOnlyToLoopback() {
        assertDoesNotThrow(() -> RemoteUrlPolicy.validateModrinthOverrideBase("http://127.0.0.1:8080"));
        assertDoesNotThrow(() -> RemoteUrlPolicy.validateMrpackUrl("https://example.org/pack.mrpack"));
        assertThrows(IOException.class, () -> RemoteUrlPolicy.validateModrinthOverrideBase("http://example.org"));
        // A relative path with no scheme is refused as an mrpack URL.
        assertThrows(IOException.class, () -> RemoteUrlPolicy.validateMrpackUrl("packs/local.mrpack"));
    }
}
