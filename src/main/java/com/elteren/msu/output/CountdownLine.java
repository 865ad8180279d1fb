package com.elteren.msu.output;

/** Emit line for countdown messages. */
record CountdownLine(String message) implements MsuOutputLine {
}
