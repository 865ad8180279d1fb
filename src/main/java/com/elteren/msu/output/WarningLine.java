package com.elteren.msu.output;

/** A warning message; rendered with the warning style. */
record WarningLine(String message) implements MsuOutputLine {
}
