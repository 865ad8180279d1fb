package com.elteren.msu.output;

/** A section summary: a prefix plus stats, rendered as {@code <prefix>: <stats>}. */
record SummaryLine(String prefix, String stats) implements MsuOutputLine {
}
