/*
 * Plain mutable holder for one project's Minecraft version-range override; fields default to "",
 * not null.
 */
package com.elteren.msu.config;

public final class CompatibilityOverride {
    public String project = "";
    public String minMinecraftVersion = "";
    public String maxMinecraftVersion = "";
    public String reason = "";
}
