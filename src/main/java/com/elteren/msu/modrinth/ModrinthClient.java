package com.elteren.msu.modrinth;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Shared interface for Modrinth API access.
 */
public interface ModrinthClient {
    /**
     * Both operations report network and file failures as IOException.
     */
    String getJson(String url) throws IOException;
    void download(String url, Path target) throws IOException;
}
