/*
 * Decides whether a path is this updater's own jar, first by its file name and otherwise by
 * comparing its absolute normalized form with the origin paths the platform reports for the mod
 * under either of two id spellings.
 */
package com.elteren.msu.util;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.platform.PlatformIntrospection;

import java.nio.file.Path;
import java.util.stream.Stream;

public final class SelfJarDetector {
    private SelfJarDetector() {
    }

    public static boolean isSelfJar(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        if (MsuConstants.isSelfJarName(path.getFileName().toString())) {
            return true;
        }
        Path normalized = path.toAbsolutePath().normalize();
        return Stream.concat(
                        PlatformIntrospection.modOriginPaths("minecraft-server-updater").stream(),
                        PlatformIntrospection.modOriginPaths("minecraft_server_updater").stream()
                )
                .anyMatch(origin -> normalized.equals(origin.toAbsolutePath().normalize()));
    }
}
