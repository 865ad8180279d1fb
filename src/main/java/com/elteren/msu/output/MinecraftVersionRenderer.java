/*
 * Renders a Minecraft version detail value, encoded by MinecraftVersionDisplay, for three targets:
 * terminal text, §-coded text and chat Components. The display text is whatever follows the first
 * separator. parseDetailValue can split it into a stable part and a highlighted part, and each
 * target styles the two parts differently. Values with no separator but containing a comma get
 * their own single style.
 */
package com.elteren.msu.output;

import com.elteren.msu.target.server.MinecraftVersionDisplay;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class MinecraftVersionRenderer {
    private MinecraftVersionRenderer() {
    }

    public static String terminalValue(String encoded) {
        if (encoded == null || encoded.isBlank()) return "";
        int separator = encoded.indexOf(MinecraftVersionDisplay.SEPARATOR);
        return separator >= 0 ? encoded.substring(separator + 1) : encoded;
    }

    /**
     * Null or blank input gives "". A highlighted value becomes §7 plus the stable part, §e plus
     * the highlighted part, then §r.
     */
    public static String minecraftValue(String encoded) {
        if (encoded == null || encoded.isBlank()) return "";
        int separator = encoded.indexOf(MinecraftVersionDisplay.SEPARATOR);
        if (separator >= 0) {
            var parts = MinecraftVersionDisplay.parseDetailValue(encoded);
            if (parts.hasHighlight()) {
                return "\u00a77" + parts.stable() + "\u00a7e" + parts.highlighted() + "\u00a7r";
            }
            return encoded.substring(separator + 1);
        }
        if (encoded.contains(",")) return "\u00a77" + encoded + "\u00a7r";
        return encoded;
    }

    /**
     * Chat counterpart of minecraftValue. Null input yields an empty GRAY literal instead of
     * throwing.
     */
    public static Component chatValue(String encoded) {
        if (encoded != null && encoded.indexOf(MinecraftVersionDisplay.SEPARATOR) >= 0) {
            var parts = MinecraftVersionDisplay.parseDetailValue(encoded);
            if (parts.hasHighlight()) {
                return Component.literal("")
                        .append(Component.literal(parts.stable()).withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(parts.highlighted()).withStyle(ChatFormatting.GOLD));
            }
            return Component.literal(encoded.substring(encoded.indexOf(MinecraftVersionDisplay.SEPARATOR) + 1)).withStyle(ChatFormatting.GRAY);
        }
        if (encoded != null && encoded.contains(",") && encoded.indexOf(MinecraftVersionDisplay.SEPARATOR) < 0) {
            return Component.literal(encoded).withStyle(ChatFormatting.DARK_GRAY);
        }
        return Component.literal(encoded == null ? "" : encoded).withStyle(ChatFormatting.GRAY);
    }
}
