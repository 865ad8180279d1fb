/*
 * Turns text carrying Minecraft section-sign formatting codes into either ANSI terminal escapes or
 * plain text. convert walks the string once and consumes each § with its code character, or §#
 * with six hex digits. For ANSI output it gets the replacement from ansiCode or ansiColor; with
 * ansi false the codes are dropped. Unrecognised or trailing section signs are copied through
 * unchanged.
 */
package com.elteren.msu.output;

public final class MinecraftFormattingConverter {
    private static final char COLOR_CHAR = '\u00a7';
    /**
     * A code's position here selects its output: positions 0 to 15 index NAMED_COLORS, and 16 to
     * 21 (k, l, m, n, o, r) go to the switch in ansiCode.
     */
    private static final String LOOKUP = "0123456789abcdefklmnor";
    private static final String ANSI_RESET = "\u001B[m";
    private static final int[] NAMED_COLORS = new int[]{
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private MinecraftFormattingConverter() {
    }

    public static String convert(String input, boolean ansi) {
        if (input == null || input.isEmpty()) {
            return input == null ? "" : input;
        }
        StringBuilder output = new StringBuilder(input.length() + 16);
        for (int index = 0; index < input.length(); ++index) {
            char current = input.charAt(index);
            // A § in the last position has no code after it, so it stays as literal text.
            if (current != COLOR_CHAR || index == input.length() - 1) {
                output.append(current);
                continue;
            }
            char code = Character.toLowerCase(input.charAt(index + 1));
            // Example: "§#12abEF" parses 0x12ABEF, and index += 7 plus the loop's ++ skips all
            // eight characters. A '#' without six hex digits falls through to the lookup, which
            // rejects it.
            if (code == '#' && MinecraftFormattingConverter.hasHex(input, index + 2)) {
                if (ansi) {
                    int color = Integer.parseInt(input.substring(index + 2, index + 8), 16);
                    output.append(MinecraftFormattingConverter.ansiColor(color, true));
                }
                index += 7;
                continue;
            }
            int lookup = LOOKUP.indexOf(code);
            // Unknown code: only the § is copied, and the next iteration handles the following
            // character normally.
            if (lookup < 0) {
                output.append(current);
                continue;
            }
            if (ansi) {
                output.append(MinecraftFormattingConverter.ansiCode(lookup));
            }
            ++index;
        }
        if (ansi) {
            output.append(ANSI_RESET);
        }
        return output.toString();
    }

    private static boolean hasHex(String input, int start) {
        if (start + 6 > input.length()) {
            return false;
        }
        for (int index = start; index < start + 6; ++index) {
            char ch = input.charAt(index);
            boolean hex = ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F';
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static String ansiCode(int lookup) {
        if (lookup < NAMED_COLORS.length) {
            return MinecraftFormattingConverter.ansiColor(NAMED_COLORS[lookup], true);
        }
        return switch (lookup) {
            case 16 -> "\u001B[5m";
            case 17 -> "\u001B[1m";
            case 18 -> "\u001B[9m";
            case 19 -> "\u001B[4m";
            case 20 -> "\u001B[3m";
            case 21 -> ANSI_RESET;
            default -> "";
        };
    }

    /**
     * Splits 0xRRGGBB into 24-bit foreground parts, so 0x12ABEF gives 18;171;239. Both callers
     * pass resetFirst true, so each new colour also clears earlier attributes.
     */
    private static String ansiColor(int color, boolean resetFirst) {
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        String sequence = resetFirst ? ANSI_RESET : "";
        return sequence + "\u001B[38;2;" + red + ";" + green + ";" + blue + "m";
    }
}
