/*
 * Collects an ordered list of output lines for one response. Callers append through the named
 * methods, then read a snapshot with lines(). Most appenders turn a null value into an empty
 * string, and the detail-style helpers skip blank values, so optional fields can be passed without
 * checks. The static factories build single lines without touching any builder's list.
 */
package com.elteren.msu.output;

import com.elteren.msu.target.server.MinecraftVersionDisplay;

import java.util.ArrayList;
import java.util.List;

public final class MsuOutputBuilder {
    /**
     * Insertion order is output order, so a blocked-mod line is followed directly by its own
     * detail lines.
     */
    private final List<MsuOutputLine> lines = new ArrayList<>();

    public static MsuOutputLine linePlain(String message, StyleToken token) {
        return new PlainLine(message, token);
    }

    /**
     * True only for a PlainLine whose token is ERROR. WarningLine and FailureLine are separate
     * kinds and return false.
     */
    public static boolean isErrorPlain(MsuOutputLine line) {
        return line instanceof PlainLine plain && plain.token() == StyleToken.ERROR;
    }

    public static MsuOutputLine lineKeyValue(String label, String value, KeyValueType type) {
        return new KeyValueLine(label, value == null ? "" : value, type, true);
    }

    public static MsuOutputLine lineKeyValue(String label, String value, KeyValueType type, boolean bullet) {
        return new KeyValueLine(label, value == null ? "" : value, type, bullet);
    }

    /**
     * Returns an unmodifiable copy, so later appends or clear() don't change it. List.copyOf
     * rejects null entries, so lists passed to addAll must not contain null.
     */
    public List<MsuOutputLine> lines() {
        return List.copyOf(lines);
    }

    /**
     * Example: commandHeader("update") adds section "/msu update" with no count.
     */
    public void commandHeader(String command) {
        section("/msu " + command);
    }

    public void section(String title) {
        lines.add(new SectionLine(title, null));
    }

    public void section(String title, int count) {
        lines.add(new SectionLine(title, count));
    }

    public void summary(String prefix, String stats) {
        lines.add(new SummaryLine(prefix, stats));
    }

    /**
     * String.valueOf turns a null object into the text "null", unlike the String overloads, which
     * store an empty value.
     */
    public void keyValue(String label, Object value) {
        keyValue(label, String.valueOf(value), KeyValueType.GENERAL, true);
    }

    public void keyValue(String label, String value, KeyValueType type) {
        keyValue(label, value, type, true);
    }

    public void keyValue(String label, String value, KeyValueType type, boolean bullet) {
        lines.add(new KeyValueLine(label, value == null ? "" : value, type, bullet));
    }

    public void configPair(String label, String value) {
        lines.add(new KeyValueLine(label, value == null ? "" : value, KeyValueType.CONFIG, true));
    }

    /**
     * Adds the "- " prefix itself, so text should not include a bullet.
     */
    public void item(String text) {
        lines.add(new PlainLine("- " + text, StyleToken.INFO));
    }

    public void versionUpdate(String name, String oldVersion, String newVersion, UpdateStatus status) {
        versionUpdate(name, oldVersion, newVersion, status, null);
    }

    public void versionUpdate(String name, String oldVersion, String newVersion, UpdateStatus status, String versionType) {
        lines.add(new VersionUpdateLine(name, oldVersion, newVersion, status, "- ", versionType));
    }

    public void versionUpdate(String prefix, String name, String oldVersion, String newVersion, UpdateStatus status) {
        versionUpdate(prefix, name, oldVersion, newVersion, status, null);
    }

    /**
     * A null prefix falls back to "- ", as the overloads without a prefix use.
     */
    public void versionUpdate(String prefix, String name, String oldVersion, String newVersion, UpdateStatus status, String versionType) {
        lines.add(new VersionUpdateLine(name, oldVersion, newVersion, status, prefix == null ? "- " : prefix, versionType));
    }

    public void modVersion(String name, String version, UpdateStatus status) {
        modVersion(name, version, status, null);
    }

    public void modVersion(String name, String version, UpdateStatus status, String versionType) {
        lines.add(new ModVersionLine(name, version, status, versionType));
    }

    public void heldMod(String name) {
        lines.add(new HeldModLine(name));
    }

    public void blockedMod(String name, String status) {
        lines.add(new BlockedModLine(name, status));
    }

    /**
     * Appends the mod line, then the Status, Type, Version and Required details in that order,
     * each left out when blank. Required carries targetMinecraft in its highlightMinecraft slot.
     */
    public void blockedModEntry(String name, String version, String status, String versionType, String supportsValue, String requiredMinecraft, String targetMinecraft) {
        lines.add(new BlockedModLine(name, version, status, versionType));
        detail("Status", status);
        if (versionType != null && !versionType.isBlank()) detail("Type", versionType);
        if (supportsValue != null && !supportsValue.isBlank()) {
            lines.add(new KeyValueLine("Version", supportsValue, KeyValueType.GENERAL, false));
        }
        if (requiredMinecraft != null && !requiredMinecraft.isBlank()) {
            lines.add(new KeyValueLine("Required", requiredMinecraft, KeyValueType.GENERAL, false, targetMinecraft));
        }
    }

    public void download(String name, String oldVersion, String newVersion, String fileName) {
        lines.add(new DownloadLine(name, oldVersion, newVersion, fileName));
    }

    /**
     * The line is unbulleted. Null or blank values add nothing.
     */
    public void detail(String label, String value) {
        if (value != null && !value.isBlank()) {
            lines.add(new KeyValueLine(label, value, KeyValueType.GENERAL, false));
        }
    }

    public void supports(String value, String highlightMinecraft) {
        if (value != null && !value.isBlank()) lines.add(new KeyValueLine("Supports", value, KeyValueType.GENERAL, false, highlightMinecraft));
    }

    /**
     * If the encoded value comes back null or blank, no line is added. serverMinecraft is stored
     * as the highlight version.
     */
    public void minecraftVersionDetail(String label, String listedMinecraft, String serverMinecraft, String compatibilityMode, String gameVersions) {
        String value = MinecraftVersionDisplay.encodeDetailValue(listedMinecraft, serverMinecraft, compatibilityMode, gameVersions);
        if (value != null && !value.isBlank()) lines.add(new KeyValueLine(label, value, KeyValueType.GENERAL, false, serverMinecraft));
    }

    public void warning(String message) {
        lines.add(new WarningLine(message));
    }

    public void failure(String message) {
        lines.add(new FailureLine(message));
    }

    public void plain(String message) {
        lines.add(new PlainLine(message, StyleToken.INFO));
    }

    /**
     * A blank line is an empty INFO PlainLine, not a separate kind.
     */
    public void blank() {
        lines.add(new PlainLine("", StyleToken.INFO));
    }

    /**
     * A null list is ignored. The line objects are shared, not copied.
     */
    public void addAll(List<MsuOutputLine> other) {
        if (other != null) lines.addAll(other);
    }

    public void clear() {
        lines.clear();
    }
}
