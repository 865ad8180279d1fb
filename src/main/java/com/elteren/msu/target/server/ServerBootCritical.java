/*
 * Decides whether the server cannot boot until the enabled maintenance components' launcher or
 * vanilla jar in the server directory are present and non-empty.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.ServerMaintenanceComponent;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Launcher and vanilla jar files required before the server can boot.
 * Does not include mods or bundled Fabric API.
 */
public final class ServerBootCritical {

    private ServerBootCritical() {
    }

    public static boolean isRequired(Path serverDir, MsuRuntimeConfig runtime, ServerUpdater.Result syncResult)
        throws IOException {
        // With maintenance disabled or no sync result, nothing counts as boot-critical.
        if (!runtime.server.maintenance.enabled || syncResult == null) {
            return false;
        }
        Set<ServerMaintenanceComponent> components = runtime.server.maintenance.components;
        if (components.contains(ServerMaintenanceComponent.FABRIC_LAUNCHER)) {
            Path launcher = PathsUtil.safeResolve(serverDir, "fabric-server-launch.jar");
            // A bad launcher decides the answer at once; otherwise the server jar check, when that
            // component is enabled, decides it.
            if (isMissingOrInvalid(launcher)) {
                return true;
            }
        }
        if (components.contains(ServerMaintenanceComponent.SERVER_JAR)) {
            Path serverJar = PathsUtil.safeResolve(serverDir, "server.jar");
            return isMissingOrInvalid(serverJar);
        }
        return false;
    }

    /**
     * A file that exists but is empty counts as invalid; a failure reading its size propagates as
     * IOException to the caller.
     */
    private static boolean isMissingOrInvalid(Path file) throws IOException {
        if (Files.notExists(file)) {
            return true;
        }
        long size = Files.size(file);
        return size <= 0L;
    }
}
