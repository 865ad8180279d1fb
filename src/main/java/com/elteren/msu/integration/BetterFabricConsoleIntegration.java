package com.elteren.msu.integration;

import com.google.gson.JsonElement;
import com.elteren.msu.config.BetterFabricConsoleFormattingMode;
import com.elteren.msu.platform.PlatformIntrospection;

/**
 * Detects the optional BetterFabricConsole mod and exposes pure formatting-routing predicates
 * so that MSU knows whether to emit embedded ANSI formatting.
 */
public final class BetterFabricConsoleIntegration {
    /**
     * False until detectFromFabric runs, so formatting counts as embedded until detection has
     * happened.
     */
    private static volatile boolean loaded;

    private BetterFabricConsoleIntegration() {
    }

    public static void detectFromFabric() {
        loaded = PlatformIntrospection.isModLoaded("better-fabric-console");
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isEmbeddedAvailable() {
        return true;
    }

    public static void setLoadedForTest(boolean value) {
        loaded = value;
    }

    /** Colour formatting is only allowed when both the mode permits it and colour is allowed at all. */
    public static boolean isFormattingActive(String mode, boolean colourAllowed) {
        if (!colourAllowed) {
            return false;
        }
        return switch (BetterFabricConsoleFormattingMode.parse(mode)) {
            case OFF -> false;
            case AUTO, ON -> true;
        };
    }

    /** True when BFC formatting is active and BFC is NOT installed (MSU must self-colour). */
    public static boolean isEmbeddedFormattingActive(String mode, boolean colourAllowed) {
        return isFormattingActive(mode, colourAllowed) && !loaded;
    }

    /** True when BFC formatting is active AND BFC IS installed (BFC provides the colour). */
    public static boolean isExternalFormattingActive(String mode, boolean colourAllowed) {
        return isFormattingActive(mode, colourAllowed) && loaded;
    }

    /** Config value coercion: null/JsonNull → AUTO; boolean true → ON, false → OFF; string → delegate to parse. */
    public static String parseConfigValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return BetterFabricConsoleFormattingMode.AUTO.configName();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean()
                    ? BetterFabricConsoleFormattingMode.ON.configName()
                    : BetterFabricConsoleFormattingMode.OFF.configName();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            // Strings go through the same parse as the mode setting and are stored in canonical
            // config form.
            return BetterFabricConsoleFormattingMode.parse(element.getAsString()).configName();
        }
        return BetterFabricConsoleFormattingMode.AUTO.configName();
    }
}
