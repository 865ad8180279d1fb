/*
 * Mutable holder for one version file's name, URL, primary flag and hashes.
 */
package com.elteren.msu.modrinth.dto;

public final class FileJson {
    public String filename;
    public String url;
    public boolean primary;
    public HashesJson hashes;
}
