// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft;

/** Chat colours and styles. */
public enum ChatFormatting {
    AQUA, BOLD, DARK_AQUA, DARK_GRAY, DARK_GREEN, GOLD, GRAY, GREEN, LIGHT_PURPLE, RED, WHITE, YELLOW
}
