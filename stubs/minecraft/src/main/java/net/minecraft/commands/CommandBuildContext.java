// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.commands;

/** Registry access handed to command registration; MSU does not read it. */
public interface CommandBuildContext {
}
