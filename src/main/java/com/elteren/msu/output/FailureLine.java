package com.elteren.msu.output;

/** Emit line for operation failure. */
record FailureLine(String message) implements MsuOutputLine {
}
