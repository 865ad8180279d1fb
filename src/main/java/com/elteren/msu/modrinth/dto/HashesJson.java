/*
 * Mutable holder for a file's SHA-1 and SHA-512 hash strings.
 */
package com.elteren.msu.modrinth.dto;

public final class HashesJson {
    public String sha1;
    public String sha512;
}
