package com.elteren.msu.output;

/** Emit line for staged update application. */
record ApplyLine(String message) implements MsuOutputLine {
}
