package com.elteren.msu.output;

/** Emit line for a file download. */
record DownloadLine(
        String name,
        String oldVersion,
        String newVersion,
        String fileName
) implements MsuOutputLine {
}
