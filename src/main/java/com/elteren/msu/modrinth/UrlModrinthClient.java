/*
 * A singleton ModrinthClient that forwards JSON fetches and downloads to ModrinthHttp. It passes a
 * fixed timeout argument of 60000 for JSON and 120000 for downloads.
 */
package com.elteren.msu.modrinth;

import java.io.IOException;
import java.nio.file.Path;

/** Default {@link ModrinthClient} backed by {@link ModrinthHttp}. */
public final class UrlModrinthClient implements ModrinthClient {

    public static final ModrinthClient INSTANCE = new UrlModrinthClient();

    private UrlModrinthClient() {
    }

    @Override
    public String getJson(String url) throws IOException {
        return ModrinthHttp.getJson(url, 60000);
    }

    @Override
    public void download(String url, Path target) throws IOException {
        ModrinthHttp.download(url, target, 120000);
    }
}
