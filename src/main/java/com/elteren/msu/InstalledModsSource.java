/*
 * Checks the mods a server is meant to run against Modrinth and reports what each one needs. Three
 * entry points turn a reference folder, a mod-list file or a ready map into an ordered map of
 * Modrinth project id to source label. All three then run inspect(), which hashes the live jars in
 * mods/, resolves them in batches, settles duplicate projects and classifies each managed project
 * into a Result row. It then appends dependency rows and finally marks any leftover live jar as
 * unknown. One Inspection object is passed through every helper and collects the rows, counts and
 * duplicate removals. The staging methods only adapt the reporter and delegate.
 */
package com.elteren.msu;

import com.elteren.msu.config.ModPolicies;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.modrinth.dto.FileJson;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.SelfJarDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Facade of the managed mods target. It reads the managed source (reference folder, mod-list file
 * or a pack's project map) and the live mods folder, resolves the jars on Modrinth by hash, and
 * runs the inspection steps in order; classification, duplicates, dependencies and staging are
 * done by the package's helpers.
 */
public final class InstalledModsSource {
    /**
     * Cut point of a jar label: the first '-', '_' or '+' followed by a digit, "v" and a digit, or
     * "mc" and a digit.
     */
    private static final Pattern VERSION_TAIL = Pattern.compile("[-_+](?:v|mc)?\\d", Pattern.CASE_INSENSITIVE);
    /**
     * The size cap handed to readUtf8Limited when the mod-list file is read: 1024 * 1024 =
     * 1,048,576 bytes.
     */
    private static final int MAX_MOD_LIST_BYTES = 1024 * 1024;

    /**
     * Every member is static or nested, so the class is never instantiated.
     */
    private InstalledModsSource() {
    }

    /**
     * Progress sink for the method-reference callers ({@code context.reporter()::info}).
     */
    @FunctionalInterface
    public interface Reporter {
        /**
         * updateReporter sends info, warn and error messages all to this one method.
         */
        void info(String message);
    }

    /**
     * Stored in DuplicateResolution.reason for each duplicate project that Inspection records.
     */
    public enum DuplicateReason {
        MANAGED_REFERENCE,
        LATEST_ALLOWED,
        PUBLISH_DATE,
        AMBIGUOUS
    }

    /**
     * One duplicated project: which live jar stays, which one goes, and the reason with its
     * display text.
     */
    public record DuplicateResolution(String projectId, String projectLabel, String keepFilename,
            String removeFilename, DuplicateReason reason, String reasonLabel) {
    }

    /**
     * A jar in a scanned folder: its bare file name and lowercase SHA-1.
     */
    public record ModFile(String filename, String sha1) {
    }

    /**
     * A live jar paired with the Modrinth version found for its hash.
     */
    public record InstalledCandidate(ModFile mod, VersionJson version) {
    }

    public record DependencyInfo(String projectId, String name, String type, String versionId, String fileName) {
        /**
         * Null or blank version id and file name are left out, e.g. type "required", name "Foo",
         * id "abc" gives "required Foo (abc)".
         */
        public String display() {
            String display = type + " " + name + " (" + projectId + ")";
            if (!nullToEmpty(versionId).isBlank()) {
                display += " version_id " + versionId;
            }
            if (!nullToEmpty(fileName).isBlank()) {
                display += " file_name " + fileName;
            }
            return display;
        }
    }

    /**
     * Filled from the latest version by populateRuntimeJarFiles; every field starts as "" so
     * readers never meet null.
     */
    public static final class RuntimeJarFile {
        public String filename = "";
        public String downloadUrl = "";
        public String sha1 = "";
        public String sha512 = "";
    }

    /**
     * Modrinth project JSON. A blank id means the project was not found.
     */
    public static final class ProjectJson {
        /**
         * Filled by Gson from the project endpoint or copied from a search hit; null and blank
         * both mean not found.
         */
        public String id;
        public String slug;
        public String title;

        /**
         * A null or blank title falls back, so a row always has some display name.
         */
        public String displayName(String fallback) {
            return title == null || title.isBlank() ? fallback : title;
        }
    }

    /**
     * One row of an inspection. Status is one of up-to-date, update-available, not-installed,
     * policy-blocked, incompatible, error or unknown-source.
     */
    public static final class Result {
        /**
         * Starts as "", which Inspection.add counts under no status.
         */
        public String status = "";
        public String project = "";
        public String projectId = "";
        public String projectSlug = "";
        public String oldFilename = "";
        public String newFilename = "";
        public String installedVersion = "";
        public String installedVersionId = "";
        public String latestVersion = "";
        public String latestVersionId = "";
        public String versionType = "";
        public String minecraftVersions = "";
        public String compatibleMinecraftVersion = "";
        public String compatibilityMode = "";
        public String downloadUrl = "";
        public String sha1 = "";
        public String sha512 = "";
        public String reason = "";
        public String attemptedOperation = "";
        public String suggestedAction = "";
        public String autoInstallDependencyType = "";
        public boolean versionOrderingUnverified;
        public String unverifiedCandidateVersion = "";
        /**
         * The lists are final and start empty, so helpers add to them rather than replace them.
         */
        public final List<DependencyInfo> dependencies = new ArrayList<>();
        public final List<String> dependencyRisks = new ArrayList<>();
        public final List<String> dependencyFor = new ArrayList<>();
        public final List<RuntimeJarFile> runtimeJarFiles = new ArrayList<>();
        /** Lowercase SHA-1s of the installed version's jars. */
        public final Set<String> previousVersionSha1s = new LinkedHashSet<>();

        /**
         * Output marks dependency owners on every pass over the same rows, so an owner is kept
         * once.
         */
        public void addDependencyFor(String owner) {
            // Null and blank owners are dropped as well as repeated ones.
            if (owner != null && !owner.isBlank() && !dependencyFor.contains(owner)) {
                dependencyFor.add(owner);
            }
        }

        /**
         * A project that is not installed comes with an empty placeholder as installed and its list
         * label as filename. The label then only names the project, so staging never queues
         * mods/&lt;label&gt; for replacement or removal.
         */
        public static Result of(String status, String filename, VersionJson installed, VersionJson latest,
                ProjectJson project, String reason) {
            // An installed version counts as a placeholder only when both its id and its version
            // number are null or blank, e.g. a freshly built VersionJson.
            boolean placeholder = nullToEmpty(installed.id).isBlank() && nullToEmpty(installed.version_number).isBlank();
            // The filename becomes the display label only for a placeholder; otherwise the label
            // is "" and withLatest falls back to the project id.
            Result result = withLatest(status, installed, latest, project, placeholder ? filename : "");
            result.reason = nullToEmpty(reason);
            if (!placeholder) {
                result.oldFilename = nullToEmpty(filename);
                result.installedVersion = nullToEmpty(installed.version_number);
                result.installedVersionId = nullToEmpty(installed.id);
                // Records the installed version's jar hashes so later steps can tell the old
                // build's files.
                InstalledModsClassifier.populatePreviousVersionSha1s(result, installed);
            }
            return result;
        }

        public static Result installAvailable(String listLabel, VersionJson installed, VersionJson latest, ProjectJson project) {
            // The list label is only the display fallback; oldFilename stays "" because nothing is
            // on disk to replace.
            return withLatest("not-installed", installed, latest, project, nullToEmpty(listLabel));
        }

        public static Result error(String label, String reason) {
            // Only status, label and reason are set here; callers fill project, projectId and the
            // action fields themselves.
            Result result = new Result();
            result.status = "error";
            result.oldFilename = nullToEmpty(label);
            result.reason = nullToEmpty(reason);
            return result;
        }

        public static Result unknown(String filename) {
            // No project id is set, so an unknown row adds only "" to the project ids that
            // inspect() collects.
            Result result = new Result();
            result.status = "unknown-source";
            result.oldFilename = nullToEmpty(filename);
            return result;
        }

        private static Result withLatest(String status, VersionJson installed, VersionJson latest, ProjectJson project,
                String label) {
            // Both installed and latest are dereferenced and must not be null; project may be
            // null.
            Result result = new Result();
            result.status = status;
            // The latest version's project id wins, then the installed one, then the project's; if
            // all are blank the id is "".
            result.projectId = firstNonBlank(latest.project_id, installed.project_id, project == null ? null : project.id);
            result.projectSlug = project == null ? "" : nullToEmpty(project.slug);
            // With label "" and project id "abc123" the fallback is "abc123", which the project
            // title then overrides if it has one.
            String fallback = label.isBlank() ? result.projectId : label;
            result.project = project == null ? fallback : project.displayName(fallback);
            result.latestVersion = nullToEmpty(latest.version_number);
            result.latestVersionId = nullToEmpty(latest.id);
            result.versionType = nullToEmpty(latest.version_type);
            result.minecraftVersions = latest.game_versions == null ? "" : String.join(", ", latest.game_versions);
            // With no jar chosen the download fields and hashes stay "".
            FileJson file = InstalledModsClassifier.selectJarFile(latest);
            if (file != null) {
                result.newFilename = nullToEmpty(file.filename);
                result.downloadUrl = nullToEmpty(file.url);
                result.sha1 = file.hashes == null ? "" : nullToEmpty(file.hashes.sha1);
                result.sha512 = file.hashes == null ? "" : nullToEmpty(file.hashes.sha512);
            }
            InstalledModsClassifier.populateRuntimeJarFiles(result, latest);
            return result;
        }
    }

    /**
     * The rows of one inspection and their counts. {@link #add} counts by status; scanned counts
     * the managed entries and is kept by the callers.
     */
    public static final class Inspection {
        /**
         * Set by inspect() to the target version, or to the running one when no target is given.
         */
        public String minecraftVersion = "";
        /** Relative to the server directory. */
        public String modsDir = MsuConstants.MODS_DIR;
        public String loaderVersion = "";
        public final List<Result> results = new ArrayList<>();
        /** modsDir + "/" + file name of each duplicate jar to remove. */
        public final List<String> duplicateJarRemovals = new ArrayList<>();
        public final List<DuplicateResolution> duplicateResolutions = new ArrayList<>();
        /**
         * Only inspect() increments this, once per managed project other than the updater's own,
         * so mod-list error rows are not counted.
         */
        public int scanned;
        public int upToDate;
        public int outdatedCount;
        public int missingCount;
        public int policyBlocked;
        public int unknown;
        public int incompatible;
        public int errors;
        public int duplicateProjectCount;
        public int ambiguousDuplicateCount;

        /**
         * Every result is kept, whatever its status; only the counters depend on it.
         */
        public void add(Result result) {
            results.add(result);
            // A null status would throw here, since a switch on a String needs a value; an
            // unlisted status is stored but not counted.
            switch (result.status) {
                case "up-to-date" -> upToDate++;
                case "update-available" -> outdatedCount++;
                case "not-installed" -> missingCount++;
                case "policy-blocked" -> policyBlocked++;
                case "incompatible" -> incompatible++;
                case "error" -> errors++;
                case "unknown-source" -> unknown++;
                default -> {
                }
            }
        }
    }

    public static String nullToEmpty(String value) {
        // Used throughout so that Modrinth fields Gson left null read as "".
        return value == null ? "" : value;
    }

    /**
     * A display label for a jar, kept a substring of its file name so it also works as a hold
     * token: "mods/sodium-fabric-0.5.8+mc1.20.1.jar" gives "sodium-fabric".
     */
    public static String simplifiedJarLabel(String filename) {
        // Null or blank input gives "".
        if (filename == null || filename.isBlank()) {
            return "";
        }
        // Drops any folder part, split on '/' or '\'; with neither, lastIndexOf gives -1 and the
        // whole name is kept.
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // The ".jar" check ignores case, so "Mod.JAR" also loses its extension.
        if (name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            name = name.substring(0, name.length() - ".jar".length());
        }
        Matcher versionTail = VERSION_TAIL.matcher(name);
        // For "sodium-fabric-0.5.8+mc1.20.1" the first match is "-0" at index 13; "-fabric" does
        // not match because no digit follows. Requiring start() > 0 keeps a name like "-1x" whole
        // instead of cutting it to nothing.
        if (versionTail.find() && versionTail.start() > 0) {
            return name.substring(0, versionTail.start());
        }
        // For a file named ".jar" the stripped name is "", so the original filename is returned.
        return name.isBlank() ? filename : name;
    }

    public static boolean isJar(Path path) {
        // A root path has no file name, which makes getFileName() null.
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * The loader type answers "fabric" whenever Forge is absent, so the Fabric loader itself must
     * also be present.
     */
    public static boolean isActualFabricRuntime() {
        return PlatformIntrospection.isFabricRuntime() && PlatformIntrospection.isModLoaded("fabricloader");
    }

    /**
     * The jars directly in {@code dir}, sorted by file name, with their SHA-1. A missing folder
     * gives an empty list.
     */
    public static List<ModFile> listMods(Path dir) throws IOException {
        // Entries come out in jars() order. Hashes are lowercased so they match the keys used in
        // the lookup maps, and a read failure while hashing propagates as IOException.
        List<ModFile> mods = new ArrayList<>();
        for (Path jar : jars(dir)) {
            mods.add(new ModFile(jar.getFileName().toString(), Hashes.sha1(jar).toLowerCase(Locale.ROOT)));
        }
        return mods;
    }

    /**
     * Tab completion for held/required/release-channel: a label per jar in mods/, without network
     * or hashing.
     */
    public static List<String> suggestLocalPolicyTargets(Path serverDir) throws IOException {
        // TreeSet sorts the suggestions and merges jars that reduce to the same token.
        Set<String> tokens = new TreeSet<>();
        for (Path jar : jars(PathsUtil.safeResolve(serverDir, MsuConstants.MODS_DIR))) {
            // The updater's own jar is never offered as a policy target.
            if (!SelfJarDetector.isSelfJar(jar)) {
                tokens.add(ModPolicies.normalizeToken(simplifiedJarLabel(jar.getFileName().toString())));
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * mods-folder source: the projects of the jars in {@code referenceDir} are the managed set.
     * Reference jars unknown to Modrinth are not managed; their live copies show as unknown.
     */
    public static Inspection inspectManagedList(Path serverDir, MsuRuntimeConfig config, Path referenceDir,
            String targetMinecraftVersion) throws IOException {
        // A missing reference folder is an error here, although listMods on its own would return
        // an empty list.
        if (referenceDir == null || !Files.isDirectory(referenceDir)) {
            throw new IOException("Mods folder source not found: " + referenceDir);
        }
        Inspection inspection = new Inspection();
        List<ModFile> referenceMods = listMods(referenceDir);
        // One batch request covers every reference jar; jars Modrinth does not know get no entry
        // and are left unmanaged.
        Map<String, VersionJson> referenceResolved = ModrinthHashLookup.resolveHashes(referenceMods, inspection);
        Map<String, String> managedProjects = new LinkedHashMap<>();
        for (ModFile mod : referenceMods) {
            VersionJson version = ModrinthHashLookup.lookupResolved(referenceResolved, mod.sha1());
            if (version != null && !nullToEmpty(version.project_id).isBlank()) {
                // putIfAbsent keeps the first jar in file-name order as a project's label, so the
                // map follows sorted file names.
                managedProjects.putIfAbsent(version.project_id, mod.filename());
            }
        }
        // The reference hashes are passed on so duplicate arbitration can prefer the live copy
        // that matches the reference.
        return inspect(serverDir, config, managedProjects, inspection, targetMinecraftVersion, referenceDir, referenceResolved);
    }

    /**
     * mod-list source: one Modrinth project id, slug or exact name per line; text after '#' is a
     * comment. A token that does not resolve becomes an error row.
     */
    public static Inspection inspectManagedProjectFile(Path serverDir, MsuRuntimeConfig config, Path listFile,
            String targetMinecraftVersion) throws IOException {
        if (listFile == null || !Files.isRegularFile(listFile)) {
            throw new IOException("Mod list not found: " + listFile + ". " + MsuConstants.modListFileNotice());
        }
        Inspection inspection = new Inspection();
        Map<String, String> managedProjects = new LinkedHashMap<>();
        // "\R" splits on any line break, so files with CRLF and LF both work.
        for (String line : PathsUtil.readUtf8Limited(listFile, MAX_MOD_LIST_BYTES, "mod-list " + listFile).split("\\R")) {
            int comment = line.indexOf('#');
            // A '#' anywhere ends the token, e.g. "sodium # renderer" gives "sodium"; lines that
            // become blank are skipped.
            String token = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (token.isBlank()) {
                continue;
            }
            ProjectJson project;
            String failure = "";
            // A failed search becomes an empty project carrying the exception message, so one bad
            // line yields an error row while the rest of the list is still read.
            try {
                project = ModrinthProjectResolver.projectByIdSlugOrExactSearch(serverDir, token);
            } catch (IOException exception) {
                project = new ProjectJson();
                failure = ": " + exception.getMessage();
            }
            // An unresolved token is added straight to the inspection and never reaches the
            // managed map.
            if (project.id == null || project.id.isBlank()) {
                Result error = Result.error(token, "could not resolve \"" + token
                        + "\" as a Modrinth project id, slug, or exact name" + failure);
                error.project = token;
                error.attemptedOperation = "mod-list lookup";
                error.suggestedAction = "Fix the line in " + listFile.getFileName() + " and rerun /msu check mods.";
                inspection.add(error);
                continue;
            }
            // Two lines naming the same project keep the first line's token as the label.
            managedProjects.putIfAbsent(project.id, token);
        }
        // With no reference folder, duplicate arbitration has no reference hashes to prefer.
        return inspect(serverDir, config, managedProjects, inspection, targetMinecraftVersion, null, null);
    }

    /**
     * {@code managedProjects} maps Modrinth project id to its label in the source, in source
     * order. {@code referenceDir} is the mods-folder source, or null.
     */
    public static Inspection inspectManagedProjects(Path serverDir, MsuRuntimeConfig config,
            Map<String, String> managedProjects, String targetMinecraftVersion, Path referenceDir) throws IOException {
        // Callers supply the project map directly; referenceResolved is null, so the arbitrator
        // gets no pre-resolved reference hashes.
        return inspect(serverDir, config, managedProjects, new Inspection(), targetMinecraftVersion, referenceDir, null);
    }

    public static StagedPlan stageFromReadiness(Path serverDir, MsuRuntimeConfig config,
            ManagedModReadiness.Readiness readiness, String sourceName, String sourceVersion,
            Reporter reporter) throws IOException {
        // The simple Reporter is wrapped, so staging warnings and errors reach it as ordinary
        // messages.
        return InstalledModsStaging.stageFromReadiness(serverDir, config, readiness, sourceName, sourceVersion,
                updateReporter(reporter));
    }

    public static StagedPlan stageFromReadiness(Path serverDir, MsuRuntimeConfig config,
            ManagedModReadiness.Readiness readiness, String sourceName, String sourceVersion,
            UpdateReporter reporter) throws IOException {
        return InstalledModsStaging.stageFromReadiness(serverDir, config, readiness, sourceName, sourceVersion, reporter);
    }

    /**
     * Builds the plan into {@code stagedRoot} without writing it. IOExceptions pass unchanged:
     * combined staging reads their message.
     */
    public static StagedPlan buildStageFromReadiness(Path serverDir, MsuRuntimeConfig config,
            ManagedModReadiness.Readiness readiness, String sourceName, String sourceVersion, Path stagedRoot,
            Reporter reporter) throws IOException {
        return InstalledModsStaging.buildStageFromReadiness(serverDir, config, readiness, sourceName, sourceVersion,
                stagedRoot, updateReporter(reporter));
    }

    private static Inspection inspect(Path serverDir, MsuRuntimeConfig config, Map<String, String> managedProjects,
            Inspection inspection, String targetMinecraftVersion, Path referenceDir,
            Map<String, VersionJson> referenceResolved) throws IOException {
        // A blank or null target means the Minecraft version currently running.
        String target = nullToEmpty(targetMinecraftVersion).trim();
        String minecraftVersion = target.isBlank() ? MinecraftVersionResolver.currentMinecraftVersion() : target;
        inspection.minecraftVersion = minecraftVersion;
        // Reset so the paths in duplicateJarRemovals always start with the default mods folder.
        inspection.modsDir = MsuConstants.MODS_DIR;
        inspection.loaderVersion = PlatformIntrospection.loaderVersion();

        // The updater's own jar is updated separately and never counts as a managed or unknown mod.
        Path liveMods = PathsUtil.safeResolve(serverDir, inspection.modsDir);
        // Filtered before any lookup, so the updater's jar never resolves to a project and never
        // becomes an unknown row.
        List<ModFile> installed = listMods(liveMods).stream()
                .filter(mod -> !SelfJarDetector.isSelfJar(liveMods.resolve(mod.filename())))
                .toList();
        // A single batch for all live jars, keyed by lowercase SHA-1; it is reused below to find
        // the project of each leftover jar.
        Map<String, VersionJson> installedResolved = ModrinthHashLookup.resolveHashes(installed, inspection);
        Map<String, Set<String>> referenceShaByProject =
                InstalledModsDuplicateArbitrator.buildReferenceShaByProject(serverDir, referenceDir, referenceResolved);
        Map<String, ModFile> installedByProject = new LinkedHashMap<>();
        Map<String, VersionJson> installedVersionByProject = new LinkedHashMap<>();
        Map<String, List<VersionJson>> versionsByProject = new LinkedHashMap<>();
        Map<String, ProjectJson> projects = new LinkedHashMap<>();
        // Fills installedByProject and installedVersionByProject with one kept jar per project and
        // caches versions and projects for the classifier. It must run before the hash-update
        // lookup, which reads installedByProject.
        InstalledModsDuplicateArbitrator.arbitrateDuplicateProjects(inspection,
                InstalledModsDuplicateArbitrator.groupInstalledCandidates(installed, installedResolved),
                referenceShaByProject, installedByProject, installedVersionByProject, serverDir, config,
                minecraftVersion, versionsByProject, projects);
        // Asks only about the jars kept after arbitration, one per project.
        Map<String, VersionJson> hashUpdates =
                ModrinthHashLookup.resolveHashUpdates(List.copyOf(installedByProject.values()), config, minecraftVersion);

        for (Map.Entry<String, String> managed : managedProjects.entrySet()) {
            String projectId = managed.getKey();
            // The updater's own project is skipped entirely and not counted in scanned.
            if (RuntimeDependencyValidator.isMsuModrinthProject(projectId)) {
                continue;
            }
            inspection.scanned++;
            Result result;
            try {
                // Projects with a kept live jar are classified against it; the rest are treated as
                // missing and may become install rows.
                result = installedByProject.containsKey(projectId)
                        ? InstalledModsClassifier.classify(serverDir, installedByProject.get(projectId),
                                installedVersionByProject.get(projectId), minecraftVersion, config,
                                versionsByProject, projects, hashUpdates)
                        : InstalledModsClassifier.classifyMissingInstall(serverDir, projectId, managed.getValue(),
                                minecraftVersion, config, versionsByProject, projects);
            } catch (Exception exception) {
                result = Result.error(managed.getValue(), "Modrinth lookup failed: " + exception.getMessage());
                result.projectId = projectId;
                result.project = managed.getValue();
                result.attemptedOperation = "version lookup";
                result.suggestedAction = "Check the Modrinth connection and rerun /msu check mods.";
            }
            inspection.add(result);
        }
        // Dependency rows are added after the managed rows, embedded jar dependencies first, then
        // auto-installed ones.
        EmbeddedDependencyScanner.appendEmbeddedJarDependencies(serverDir, config, inspection, installedByProject);
        InstalledModsClassifier.appendAutoInstallDependencies(serverDir, config, inspection, minecraftVersion,
                versionsByProject, projects, installedByProject, installedVersionByProject, hashUpdates);

        // Only after dependency auto-install: a live jar it classified as a dependency has a row now
        // and is not unknown.
        Set<String> projectsWithResult = new HashSet<>();
        // Collects the project id of every row so far, including dependency rows.
        for (Result result : inspection.results) {
            projectsWithResult.add(result.projectId);
        }
        for (ModFile mod : installed) {
            VersionJson version = ModrinthHashLookup.lookupResolved(installedResolved, mod.sha1());
            String projectId = version == null ? "" : nullToEmpty(version.project_id);
            // A jar already queued for duplicate removal, or whose project already has a row, is
            // skipped; the path is built as modsDir + "/" + name to match the entries in
            // duplicateJarRemovals.
            if (inspection.duplicateJarRemovals.contains(inspection.modsDir + "/" + PathsUtil.safeRelative(mod.filename()))
                    || !projectId.isBlank() && projectsWithResult.contains(projectId)) {
                continue;
            }
            Result unknown = Result.unknown(mod.filename());
            // Only jars that Modrinth resolved get a reason; a jar with an unknown hash stays an
            // unknown row without one.
            if (!projectId.isBlank()) {
                unknown.reason = "Modrinth project " + projectId + " is not in the managed source";
            }
            inspection.add(unknown);
        }
        // Runs after every row exists, so dependency errors can see the complete result list.
        ModrinthDependencyInspector.appendErrors(config, inspection);
        return inspection;
    }

    private static List<Path> jars(Path dir) throws IOException {
        // A null or missing folder gives an empty list rather than an IOException.
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Files.list sees only direct children. Sorting whole paths in one folder equals
            // sorting by file name, and try-with-resources closes the directory stream.
            return stream.filter(Files::isRegularFile).filter(InstalledModsSource::isJar).sorted().toList();
        }
    }

    /**
     * Warnings and errors are all passed to info, so the simple Reporter cannot tell severities
     * apart.
     */
    private static UpdateReporter updateReporter(Reporter reporter) {
        return new UpdateReporter() {
            @Override
            public void info(String message) {
                reporter.info(message);
            }

            @Override
            public void warn(String message) {
                reporter.info(message);
            }

            @Override
            public void error(String message) {
                reporter.info(message);
            }
        };
    }

    private static String firstNonBlank(String... values) {
        // Returns the first value that is neither null nor blank, or "" if none is.
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }
}
