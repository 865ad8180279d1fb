package com.elteren.msu.output;

/** Emit line for automation events. */
record AutomationLine(String message, String target) implements MsuOutputLine {
}
