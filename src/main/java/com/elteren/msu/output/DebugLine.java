package com.elteren.msu.output;

/** Emit line for verbose diagnostics. */
record DebugLine(String message) implements MsuOutputLine {
}
