/*
 * Labelled value line. The shorter constructors default to a bulleted line with no Minecraft
 * version to highlight.
 */
package com.elteren.msu.output;

record KeyValueLine(String label, String value, KeyValueType type, boolean bullet, String highlightMinecraft) implements MsuOutputLine {
    public KeyValueLine(String label, String value, KeyValueType type) {
        this(label, value, type, true, null);
    }

    public KeyValueLine(String label, String value, KeyValueType type, boolean bullet) {
        this(label, value, type, bullet, null);
    }
}
