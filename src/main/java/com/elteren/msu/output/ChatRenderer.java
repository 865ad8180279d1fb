/*
 * Turns each kind of MsuOutputLine into a Minecraft chat component that starts with a coloured
 * "[MSU] " prefix. A pattern switch picks a layout and colours for each record type, and any other
 * line falls back to PlainTextRenderer text without styling. Key-value lines are coloured by
 * label: status, type, version and supports each get special handling. Other values are coloured
 * by keywords in their text. Version changes are split into shared and changed parts so that only
 * the differing part stands out.
 */
package com.elteren.msu.output;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Renders {@link MsuOutputLine} as Minecraft chat components. */
public final class ChatRenderer {
    public static final String CHAT_PREFIX = "[MSU] ";

    private ChatRenderer() {
    }

    public static Component render(MsuOutputLine line) {
        return switch (line) {
            // The section title includes a count in parentheses only when the count is not null.
            case SectionLine section -> prefix().append(Component.literal(sectionTitle(section)).withStyle(ChatFormatting.DARK_AQUA));
            case SummaryLine summary -> prefix()
                    .append(Component.literal(summary.prefix() + ":").withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" " + summary.stats()));
            // When bullet is false, two spaces indent the label. When bullet is true, nothing is
            // added.
            case KeyValueLine kv -> prefix()
                    .append(Component.literal(kv.bullet() ? "" : "  "))
                    .append(Component.literal(kv.label()))
                    .append(Component.literal(": "))
                    .append(valueComponent(kv.label(), kv.value(), kv.type()));
            case VersionUpdateLine version -> renderVersion(version);
            case ModVersionLine mod -> prefix().append(Component.literal(mod.name() + " [" + mod.version() + "]"));
            case HeldModLine held -> prefix().append(Component.literal("- " + held.name() + " [held - not staged]"));
            // Shows the version when it is non-blank, and otherwise the status, in the same
            // brackets.
            case BlockedModLine blocked -> prefix().append(Component.literal(
                    blocked.version() != null && !blocked.version().isBlank()
                            ? "- " + blocked.name() + " [" + blocked.version() + "]"
                            : "- " + blocked.name() + " [" + blocked.status() + "]"));
            case FailureLine failure -> prefix().append(Component.literal(failure.message()).withStyle(ChatFormatting.RED));
            case WarningLine warning -> prefix().append(Component.literal(warning.message()).withStyle(ChatFormatting.YELLOW));
            case CountdownLine countdown -> prefix().append(Component.literal(countdown.message()).withStyle(ChatFormatting.YELLOW));
            case PlainLine plain -> prefix().append(Component.literal(plain.message()).withStyle(plainToken(plain.token())));
            default -> prefix().append(Component.literal(PlainTextRenderer.render(line)));
        };
    }

    /**
     * For example, title "Removed" with count 3 gives "--- Removed (3) ---". A null count gives
     * "--- Removed ---".
     */
    private static String sectionTitle(SectionLine section) {
        if (section.count() != null) {
            return "--- " + section.title() + " (" + section.count() + ") ---";
        }
        return "--- " + section.title() + " ---";
    }

    /**
     * A blank oldVersion shows only the new version in green. Otherwise both versions are shown
     * around a dark gray arrow, each with its changed part highlighted.
     */
    private static Component renderVersion(VersionUpdateLine version) {
        return prefix()
                .append(Component.literal(version.prefix()))
                .append(Component.literal(version.name()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" [").withStyle(ChatFormatting.DARK_GRAY))
                .append(version.oldVersion().isBlank()
                        ? Component.literal(version.newVersion()).withStyle(ChatFormatting.GREEN)
                        : Component.literal("")
                        .append(versionPart(version.oldVersion(), version.newVersion(), true))
                        .append(Component.literal(" -> ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(versionPart(version.newVersion(), version.oldVersion(), false)))
                .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The version is compared against the other side. The common prefix and suffix are dark gray,
     * and the changed middle is red for the old version and green for the new.
     */
    private static Component versionPart(String version, String other, boolean oldVersion) {
        VersionDelta delta = VersionDelta.of(version, other);
        ChatFormatting changed = oldVersion ? ChatFormatting.RED : ChatFormatting.GREEN;
        return Component.literal("")
                .append(Component.literal(delta.commonPrefix()).withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(delta.changed()).withStyle(changed))
                .append(Component.literal(delta.commonSuffix()).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The label is trimmed and lowercased, then checked against status, type, version and supports
     * in that order. Any other label, whatever its type, is coloured by configValueColor.
     */
    private static Component valueComponent(String label, String value, KeyValueType type) {
        String normalizedLabel = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        if ("status".equals(normalizedLabel)) {
            return chatStatus(value);
        }
        if ("type".equals(normalizedLabel)) {
            return Component.literal(value).withStyle(chatType(value));
        }
        if ("version".equals(normalizedLabel)) {
            return MinecraftVersionRenderer.chatValue(value);
        }
        if ("supports".equals(normalizedLabel)) {
            return Component.literal(StyledModsOutput.plainSupports(value)).withStyle(ChatFormatting.GRAY);
        }
        if (type == KeyValueType.CONFIG) {
            return Component.literal(value).withStyle(configValueColor(value));
        }
        return Component.literal(value).withStyle(configValueColor(value));
    }

    /**
     * If noteIndex finds a note, the text before it takes the bold status colour and the note is
     * gold. Otherwise the whole value is bold in the status colour.
     */
    private static Component chatStatus(String value) {
        int patch = OutputSemantics.noteIndex(value);
        if (patch >= 0) {
            String main = value.substring(0, patch);
            String note = value.substring(patch);
            return Component.literal("")
                    .append(Component.literal(main).withStyle(statusColor(main), ChatFormatting.BOLD))
                    .append(Component.literal(note).withStyle(ChatFormatting.GOLD));
        }
        return Component.literal(value).withStyle(statusColor(value), ChatFormatting.BOLD);
    }

    /**
     * Red is checked first, so "blocked, staged" is red. Matching is by substring, so
     * "update-available" and any text containing "available" are dark green.
     */
    private static ChatFormatting statusColor(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (lower.contains("not-installed") || lower.contains("not installed") || lower.contains("blocked")) {
            return ChatFormatting.RED;
        }
        if (lower.contains("update-available") || lower.contains("available") || lower.contains("staged")) {
            return ChatFormatting.DARK_GREEN;
        }
        return ChatFormatting.GRAY;
    }

    /**
     * Checked in the order alpha, beta, release by substring, so a value containing both "alpha"
     * and "release" is light purple.
     */
    private static ChatFormatting chatType(String type) {
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.contains("alpha")) return ChatFormatting.LIGHT_PURPLE;
        if (lower.contains("beta")) return ChatFormatting.YELLOW;
        if (lower.contains("release")) return ChatFormatting.GREEN;
        return ChatFormatting.GRAY;
    }

    /**
     * "yes" and "true" must match exactly, while "release" matches anywhere. Green is tested
     * first, so "release failed" is green, not red.
     */
    private static ChatFormatting configValueColor(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (lower.equals("yes") || lower.equals("true") || lower.contains("release")) {
            return ChatFormatting.GREEN;
        }
        if (lower.equals("no") || lower.equals("false") || lower.contains("not set") || lower.contains("unknown")) {
            return ChatFormatting.YELLOW;
        }
        if (lower.contains("failed") || lower.contains("blocked")) {
            return ChatFormatting.RED;
        }
        return ChatFormatting.WHITE;
    }

    private static ChatFormatting plainToken(StyleToken token) {
        // Only ERROR and WARNING get their own colours. Every other token, including INFO and
        // SECTION, is white.
        return switch (token) {
            case ERROR -> ChatFormatting.RED;
            case WARNING -> ChatFormatting.YELLOW;
            case INFO, SECTION -> ChatFormatting.WHITE;
            default -> ChatFormatting.WHITE;
        };
    }

    /**
     * Each call builds a new component, so text appended to one returned prefix never shows up in
     * another line.
     */
    public static MutableComponent prefix() {
        return Component.literal(CHAT_PREFIX).withStyle(ChatFormatting.DARK_GREEN);
    }
}
