/*
 * Works out the server root for a wrapper that may start in another working directory.
 * resolveForWrapper tries four strategies in order and returns the first hit: a server-root.txt
 * marker written by writeMarker, a staged-plan.json whose grandparent holds a staged plan, a
 * fabric-server-launch.jar, and a walk up through ancestors; if all fail, the start directory is
 * returned. The first three search downward at most five levels, skip mods, libraries, versions
 * and logs, and prefer the shallowest match.
 */
package com.elteren.msu.util;

import com.elteren.msu.plan.StagedPlan;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ServerDirectoryResolver {
    static final String SERVER_ROOT_FILE = "server-root.txt";
    private static final int MAX_SEARCH_DEPTH = 5;
    private static final int MARKER_MAX_BYTES = 8192;

    private ServerDirectoryResolver() {
    }

    /**
     * Starts from the process working directory, made absolute and normalized.
     */
    public static Path resolveForWrapper() {
        return resolveForWrapper(Path.of(".").toAbsolutePath().normalize());
    }

    static Path resolveForWrapper(Path cwd) {
        Path fromMarker = findMarkerServerRoot(cwd);
        if (fromMarker != null) {
            return fromMarker;
        }

        Path fromStagedPlan = findServerRootBesideStagedPlan(cwd);
        if (fromStagedPlan != null) {
            return fromStagedPlan;
        }

        Path fromLaunchJar = findServerRootBesideLaunchJar(cwd);
        if (fromLaunchJar != null) {
            return fromLaunchJar;
        }

        Path upward = discoverUpward(cwd);
        if (upward != null) {
            return upward;
        }

        return cwd;
    }

    /**
     * Stores the absolute server path inside the staged-plan root so a later run started nearby
     * finds it through findMarkerServerRoot; the directory is created first and any older marker
     * is replaced.
     */
    public static void writeMarker(Path serverDir) throws IOException {
        Path root = StagedPlan.root(serverDir);
        Files.createDirectories(root);
        PathsUtil.writeTextReplacingAtomically(
                root.resolve(SERVER_ROOT_FILE),
                serverDir.toAbsolutePath().normalize().toString()
        );
    }

    private static Path findMarkerServerRoot(Path start) {
        List<Path> markers = new ArrayList<>();
        collectFiles(start, SERVER_ROOT_FILE, markers);
        // Sorting by name count tries the shallowest marker first; one that is unreadable, blank
        // or names a non-directory is passed over.
        markers.sort(Comparator.comparingInt(Path::getNameCount));
        for (Path marker : markers) {
            Path serverDir = readMarker(marker);
            if (serverDir != null) {
                return serverDir;
            }
        }
        return null;
    }

    private static Path findServerRootBesideStagedPlan(Path start) {
        List<Path> plans = new ArrayList<>();
        collectFiles(start, "staged-plan.json", plans);
        plans.sort(Comparator.comparingInt(Path::getNameCount));
        for (Path planFile : plans) {
            Path parent = planFile.getParent();
            if (parent == null) {
                continue;
            }
            // The plan file's grandparent is the candidate server directory, accepted only when
            // StagedPlan.exists confirms it.
            Path serverDir = parent.getParent();
            if (serverDir != null && Files.isDirectory(serverDir) && StagedPlan.exists(serverDir)) {
                return serverDir.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    private static Path findServerRootBesideLaunchJar(Path start) {
        List<Path> jars = new ArrayList<>();
        collectFiles(start, "fabric-server-launch.jar", jars);
        jars.sort(Comparator.comparingInt(Path::getNameCount));
        for (Path jar : jars) {
            Path serverDir = jar.getParent();
            if (serverDir != null && Files.isDirectory(serverDir)) {
                return serverDir.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    private static Path discoverUpward(Path start) {
        int depth = 0;
        // Checks the start and up to seven ancestors, eight directories in all, stopping early
        // where getParent returns null at the filesystem root.
        for (Path current = start; depth < 8 && current != null; current = current.getParent(), depth++) {
            if (Files.exists(current.resolve("fabric-server-launch.jar"))) {
                return current;
            }
            if (StagedPlan.exists(current)) {
                return current;
            }
        }
        return null;
    }

    private static void collectFiles(Path root, String fileName, List<Path> matches) {
        if (!Files.isDirectory(root)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Depth counts levels below root, so with a limit of 5 files in directories up
                    // to five levels down are still visited.
                    int currentDepth = dir.equals(root) ? 0 : root.relativize(dir).getNameCount();
                    if (currentDepth > MAX_SEARCH_DEPTH) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    Path dirNamePath = dir.getFileName();
                    String name = dirNamePath == null ? "" : dirNamePath.toString();
                    // These names are pruned at any depth, including the start directory itself.
                    if ("mods".equals(name)
                            || "libraries".equals(name)
                            || "versions".equals(name)
                            || "logs".equals(name)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (fileName.equals(file.getFileName().toString())) {
                        matches.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // Directory discovery is advisory.
        }
    }

    private static Path readMarker(Path markerFile) {
        if (!Files.isRegularFile(markerFile)) {
            return null;
        }
        try {
            // Contents are capped at 8192 bytes and trimmed, so a trailing newline is harmless; a
            // relative path resolves against the working directory, not the marker's location.
            String raw = PathsUtil.readUtf8Limited(markerFile, MARKER_MAX_BYTES, "server root marker " + markerFile).trim();
            if (raw.isBlank()) {
                return null;
            }
            Path path = Path.of(raw).toAbsolutePath().normalize();
            // A marker pointing at a directory that no longer exists yields null, so the next
            // marker is tried.
            return Files.isDirectory(path) ? path : null;
        } catch (IOException exception) {
            return null;
        }
    }
}
