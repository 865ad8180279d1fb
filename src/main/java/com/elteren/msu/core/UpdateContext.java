/*
 * Bundles what one check or stage run needs into a single value handed to handlers: server, server
 * directory, config, reporter, trigger, optional requested Minecraft version, the server's version
 * string and a command session.
 */
package com.elteren.msu.core;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

public record UpdateContext(
        MinecraftServer server,
        Path serverDir,
        MsuRuntimeConfig config,
        UpdateReporter reporter,
        UpdateTrigger trigger,
        Optional<String> requestedMinecraftVersion,
        String serverMinecraftVersion,
        CommandSession commandSession
) {

    /**
     * Convenience constructor with a fresh {@link CommandSession}.
     */
    public UpdateContext(
            MinecraftServer server,
            Path serverDir,
            MsuRuntimeConfig config,
            UpdateReporter reporter,
            UpdateTrigger trigger,
            Optional<String> requestedMinecraftVersion,
            String serverMinecraftVersion
    ) {
        // Each context built this way gets its own new CommandSession, so results recorded through
        // it are not shared with other contexts.
        this(
                server,
                serverDir,
                config,
                reporter,
                trigger,
                requestedMinecraftVersion,
                serverMinecraftVersion,
                new CommandSession()
        );
    }

    /**
     * A supplied version is trimmed, for example " 1.21.1 " becomes "1.21.1"; a null or blank
     * value falls back to the version resolver.
     */
    public String runningMinecraftVersion() {
        if (this.serverMinecraftVersion != null && !this.serverMinecraftVersion.isBlank()) {
            return this.serverMinecraftVersion.trim();
        }
        return MinecraftVersionResolver.currentMinecraftVersion();
    }
}
