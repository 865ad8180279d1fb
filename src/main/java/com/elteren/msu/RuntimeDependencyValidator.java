package com.elteren.msu;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.RuntimeModMetadata;
import com.elteren.msu.util.SelfJarDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Checks the required dependencies that the mod jars declare against the mod set as it will be
 * after the plan is applied: the live jars, less the plan's removals, plus its staged jars. The
 * live updater jar is part of that set, so it provides its own mod id.
 */
final class RuntimeDependencyValidator {
    private RuntimeDependencyValidator() {
    }

    record State(List<Missing> missing) {
    }

    /**
     * display reads "owner requires modId range" and is followed by the caller's own clause.
     */
    record Missing(String modId, String display, String versionRange, String owner) {
    }

    static State state(Path serverDir, String modsDir, Path stagedRoot, StagedPlan plan) throws IOException {
        String relativeMods = PathsUtil.safeRelative(modsDir, "mods");
        Map<String, Path> jars = new LinkedHashMap<>();
        for (Path jar : liveJars(serverDir, relativeMods)) {
            jars.put(relativeMods + "/" + jar.getFileName(), jar);
        }
        plan.removeFiles.forEach(jars::remove);
        for (StagedPlan.FileEntry entry : plan.files) {
            if (entry.path != null && entry.path.startsWith(relativeMods + "/") && InstalledModsSource.isJar(Path.of(entry.path))) {
                jars.put(entry.path, stagedRoot.resolve(entry.stagedPath));
            }
        }
        Set<String> provided = new HashSet<>();
        List<Missing> required = new ArrayList<>();
        for (Path jar : jars.values()) {
            RuntimeModMetadata.Metadata metadata;
            try {
                metadata = RuntimeModMetadata.read(jar);
            } catch (IOException unreadable) {
                // A jar without readable metadata neither provides nor requires anything here.
                continue;
            }
            provided.addAll(metadata.modIds);
            String owner = metadata.displayName(jar);
            for (RuntimeModMetadata.Dependency dependency : metadata.requiredDependencies) {
                required.add(new Missing(dependency.modId(), owner + " requires " + dependency.display(),
                        dependency.versionRange(), owner));
            }
        }
        required.removeIf(dependency -> provided.contains(RuntimeModMetadata.normalize(dependency.modId())));
        return new State(required);
    }

    static String formatMissing(List<Missing> missing) {
        return missing.stream().map(Missing::display).collect(Collectors.joining("; "));
    }

    static boolean isSelfModDependency(String modId) {
        String normalized = RuntimeModMetadata.normalize(modId);
        return normalized.equals(MsuConstants.MOD_ID) || normalized.equals(MsuConstants.FORGE_MOD_ID);
    }

    static boolean hasLiveSelfJar(Path serverDir, String modsDir) throws IOException {
        return liveJars(serverDir, PathsUtil.safeRelative(modsDir, "mods")).stream().anyMatch(SelfJarDetector::isSelfJar);
    }

    static boolean isMsuModrinthProject(String projectId) {
        return projectId != null && MsuConstants.MSU_MODRINTH_PROJECT.equalsIgnoreCase(projectId.trim());
    }

    private static List<Path> liveJars(Path serverDir, String relativeMods) throws IOException {
        Path liveMods = PathsUtil.safeResolve(serverDir, relativeMods);
        if (!Files.isDirectory(liveMods)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(liveMods)) {
            return stream.filter(Files::isRegularFile).filter(InstalledModsSource::isJar).sorted().toList();
        }
    }
}
