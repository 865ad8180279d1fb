/*
 * Extracts mod ids, versions, display names and required non-builtin dependencies from a mod jar,
 * reading its Forge-style TOML descriptors and its Fabric JSON descriptor into one shared Metadata
 * accumulator. read opens the jar once and runs both TOML readers and then the Fabric reader in
 * that fixed order, so a jar carrying several descriptors contributes from each. Every entry
 * passes through a size-capped UTF-8 reader before parsing. The TOML side is a line scanner, not a
 * full parser, and versionSatisfies with its helpers lets callers test a found version against a
 * declared range.
 */
package com.elteren.msu.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class RuntimeModMetadata {
    /**
     * Default cap of 1 MiB per metadata entry; maxMetadataBytes lets a system property override
     * it.
     */
    private static final int DEFAULT_MAX_METADATA_BYTES = 1024 * 1024;
    /**
     * Ids never recorded as required dependencies, matched after normalize, so "Minecraft " also
     * counts.
     */
    private static final Set<String> BUILTIN_DEPENDENCIES = Set.of(
            "minecraft",
            "java",
            "forge",
            "neoforge",
            "fabricloader"
    );

    private RuntimeModMetadata() {
    }

    /**
     * Throws IOException if the jar cannot be opened or any entry exceeds the size cap; a Fabric
     * descriptor that fails to parse is skipped instead.
     */
    public static Metadata read(Path jar) throws IOException {
        Metadata metadata = new Metadata();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            readForgeToml(zip, "META-INF/mods.toml", metadata);
            readForgeToml(zip, "META-INF/neoforge.mods.toml", metadata);
            readFabricJson(zip, metadata);
        }
        return metadata;
    }

    /**
     * Tracks which array-of-tables section is open: [[mods]] records ids, versions and names,
     * [[dependencies.X]] builds one ForgeDependency owned by X, and any other double-bracket
     * header closes both. A pending dependency is flushed when the next header starts and once
     * more after the last line.
     */
    private static void readForgeToml(ZipFile zip, String entryName, Metadata metadata) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return;
        }
        String text;
        try (InputStream input = zip.getInputStream(entry)) {
            text = readUtf8Limited(input, maxMetadataBytes(), entryName);
        }

        // owner is the current mod id in a mods block or the owning id in a dependency block;
        // pendingVersion holds a version seen before its modId so either key order works.
        String section = "";
        String owner = "";
        String pendingVersion = "";
        ForgeDependency dependency = null;

        // \R splits on any line terminator, so CRLF and LF files parse alike.
        for (String rawLine : text.split("\\R")) {
            String line = stripTomlComment(rawLine).trim();
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("[[") && line.endsWith("]]")) {
                if (dependency != null) {
                    addForgeDependency(metadata, owner, dependency);
                }
                dependency = null;
                String header = line.substring(2, line.length() - 2).trim();
                if ("mods".equals(header)) {
                    section = "mod";
                    owner = "";
                    pendingVersion = "";
                } else if (header.startsWith("dependencies.")) {
                    section = "dependency";
                    // For "[[dependencies.examplemod]]" the owner becomes "examplemod", kept as
                    // written rather than normalized.
                    owner = header.substring("dependencies.".length()).trim();
                    dependency = new ForgeDependency();
                } else {
                    section = "";
                    owner = "";
                }
                continue;
            }

            // Lines without '=' are ignored; the key is everything before the first '=', so an '='
            // inside a quoted value stays in the value.
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = parseTomlValue(line.substring(equals + 1).trim());
            if ("mod".equals(section)) {
                // With version = "1.2" before modId = "Foo", pendingVersion holds 1.2 until modId
                // arrives and modVersions gets foo -> 1.2; in the reverse order the version line
                // writes straight under the known owner.
                if ("modId".equals(key) && !value.isBlank()) {
                    owner = value;
                    metadata.modIds.add(normalize(value));
                    if (!pendingVersion.isBlank()) {
                        metadata.modVersions.put(normalize(value), pendingVersion);
                    }
                } else if ("version".equals(key) && !value.isBlank()) {
                    pendingVersion = value;
                    if (!owner.isBlank()) {
                        metadata.modVersions.put(normalize(owner), value);
                    }
                } else if ("displayName".equals(key) && !owner.isBlank()) {
                    metadata.displayNames.add(value);
                }
            } else if ("dependency".equals(section) && dependency != null) {
                switch (key) {
                    case "modId" -> dependency.modId = value;
                    case "mandatory" -> dependency.mandatory = Boolean.parseBoolean(value);
                    case "type" -> dependency.type = value;
                    case "versionRange" -> dependency.versionRange = value;
                    case "side" -> dependency.side = value;
                    default -> {
                    }
                }
            }
        }
        if (dependency != null) {
            addForgeDependency(metadata, owner, dependency);
        }
    }

    /**
     * JSON that fails to parse or is not an object returns early, but an IOException from the size
     * cap propagates.
     */
    private static void readFabricJson(ZipFile zip, Metadata metadata) throws IOException {
        ZipEntry entry = zip.getEntry("fabric.mod.json");
        if (entry == null) {
            return;
        }
        JsonObject root;
        try (InputStream input = zip.getInputStream(entry)) {
            root = JsonParser.parseString(readUtf8Limited(input, maxMetadataBytes(), "fabric.mod.json")).getAsJsonObject();
        } catch (RuntimeException exception) {
            return;
        }
        applyFabricMetadata(root, metadata);
        readDeclaredNestedFabricJars(zip, root, metadata);
    }

    private static void applyFabricMetadata(JsonObject root, Metadata metadata) {
        // A missing or non-primitive id yields "", so no id or version is recorded, yet
        // dependencies are still added with a blank owner.
        String id = string(root, "id");
        if (!id.isBlank()) {
            metadata.modIds.add(normalize(id));
        }
        String version = string(root, "version");
        if (!id.isBlank() && !version.isBlank()) {
            metadata.modVersions.put(normalize(id), version);
        }
        String name = string(root, "name");
        if (!name.isBlank()) {
            metadata.displayNames.add(name);
        }

        JsonElement depends = root.get("depends");
        if (depends != null && depends.isJsonObject()) {
            // Each key of depends is a dependency id; its value, a string range or an array of
            // ranges, is kept as text.
            for (String dependencyId : depends.getAsJsonObject().keySet()) {
                if (!isBuiltinDependency(dependencyId)) {
                    metadata.requiredDependencies.add(new Dependency(
                            id,
                            dependencyId,
                            jsonDependencyValue(depends.getAsJsonObject().get(dependencyId))
                    ));
                }
            }
        }
    }

    /**
     * Each jars[].file path names an entry inside the same outer jar; entries without a file
     * string or pointing at a missing path are skipped, and only this one level of nesting is
     * followed.
     */
    private static void readDeclaredNestedFabricJars(ZipFile zip, JsonObject root, Metadata metadata) throws IOException {
        JsonElement jars = root.get("jars");
        if (jars == null || !jars.isJsonArray()) {
            return;
        }
        for (JsonElement element : jars.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            String nestedPath = string(element.getAsJsonObject(), "file");
            if (nestedPath.isBlank()) {
                continue;
            }
            ZipEntry nestedEntry = zip.getEntry(nestedPath);
            if (nestedEntry == null) {
                continue;
            }
            try (InputStream input = zip.getInputStream(nestedEntry)) {
                readNestedFabricJar(input, metadata);
            }
        }
    }

    /**
     * Streams the inner jar without extracting it and stops at the first fabric.mod.json; reading
     * from the ZipInputStream yields only that entry's bytes. A parse failure ends this inner jar
     * quietly.
     */
    private static void readNestedFabricJar(InputStream nestedJar, Metadata metadata) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(nestedJar)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!"fabric.mod.json".equals(entry.getName())) {
                    continue;
                }
                JsonObject root;
                try {
                    root = JsonParser.parseString(readUtf8Limited(zip, maxMetadataBytes(), "fabric.mod.json")).getAsJsonObject();
                } catch (RuntimeException exception) {
                    return;
                }
                applyFabricMetadata(root, metadata);
                return;
            }
        }
    }

    /**
     * Required means mandatory is true or type is "required" in any case, and the dependency is
     * kept only if its side is blank, BOTH or SERVER. Example: type="REQUIRED" with no side is
     * kept; mandatory=false, type="optional" is dropped.
     */
    private static void addForgeDependency(Metadata metadata, String owner, ForgeDependency dependency) {
        if (dependency == null || dependency.modId == null || dependency.modId.isBlank()) {
            return;
        }
        if (isBuiltinDependency(dependency.modId)) {
            return;
        }
        boolean required = dependency.mandatory || "required".equalsIgnoreCase(dependency.type);
        if (required && dependency.isServerRelevant()) {
            metadata.requiredDependencies.add(new Dependency(owner, dependency.modId, dependency.versionRange));
        }
    }

    /**
     * A quote preceded by a backslash does not toggle the quoted state, so key = "a\"#b" keeps its
     * '#'.
     */
    private static String stripTomlComment(String line) {
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char c = line.charAt(index);
            if (c == '"' && (index == 0 || line.charAt(index - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    private static String parseTomlValue(String raw) {
        String value = raw.trim();
        // Strips one pair of surrounding double quotes and unescapes \" only; unquoted values such
        // as true are returned as written.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        return value;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        // Returns "" for a null object, a missing key, JSON null, or an object or array value, so
        // callers need only test isBlank.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static String jsonDependencyValue(JsonElement element) {
        if (element == null) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        // Non-primitive values such as [">=1.0", "<2"] are kept as compact JSON text.
        return element.toString();
    }

    public static boolean isBuiltinDependency(String modId) {
        return BUILTIN_DEPENDENCIES.contains(normalize(modId));
    }

    public static String normalize(String modId) {
        // Lowercases with the root locale so matching does not depend on the default locale.
        return modId == null ? "" : modId.trim().toLowerCase(Locale.ROOT);
    }

    private static int maxMetadataBytes() {
        // Reads the property on every call; values below 1024, including zero or negatives, are
        // raised to 1024.
        return Math.max(1024, Integer.getInteger("MSU_RUNTIME_METADATA_MAX_BYTES", DEFAULT_MAX_METADATA_BYTES));
    }

    /**
     * Throws as soon as the running total passes maxBytes, so an oversized entry is never fully
     * buffered; exactly maxBytes is accepted.
     */
    private static String readUtf8Limited(InputStream input, int maxBytes, String label) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > maxBytes) {
                throw new IOException(label + " exceeded " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Blank or * accepts anything, a single comparator tests one bound, a bracketed interval tests
     * both with [ and ] inclusive, and anything else must compare equal. A blank version fails
     * every other range. Example: 1.5 in [1.0,2.0) is true; 2.0 fails because ) excludes the upper
     * bound.
     */
    public static boolean versionSatisfies(String version, String range) {
        String normalizedRange = range == null ? "" : range.trim();
        if (normalizedRange.isBlank() || "*".equals(normalizedRange)) {
            return true;
        }
        String normalizedVersion = version == null ? "" : version.trim();
        if (normalizedVersion.isBlank()) {
            return false;
        }
        // Two-character operators are checked before their one-character prefixes so ">=1.0" is
        // not read as ">" then "=1.0".
        if (normalizedRange.startsWith(">=")) {
            return compareVersions(normalizedVersion, normalizedRange.substring(2).trim()) >= 0;
        }
        if (normalizedRange.startsWith(">")) {
            return compareVersions(normalizedVersion, normalizedRange.substring(1).trim()) > 0;
        }
        if (normalizedRange.startsWith("<=")) {
            return compareVersions(normalizedVersion, normalizedRange.substring(2).trim()) <= 0;
        }
        if (normalizedRange.startsWith("<")) {
            return compareVersions(normalizedVersion, normalizedRange.substring(1).trim()) < 0;
        }
        if ((normalizedRange.startsWith("[") || normalizedRange.startsWith("("))
                && (normalizedRange.endsWith("]") || normalizedRange.endsWith(")"))
                && normalizedRange.contains(",")) {
            boolean lowerInclusive = normalizedRange.startsWith("[");
            boolean upperInclusive = normalizedRange.endsWith("]");
            String body = normalizedRange.substring(1, normalizedRange.length() - 1);
            // The -1 limit keeps a trailing empty part, so "[1.0,)" has an empty upper bound,
            // meaning unbounded; parts after the second are ignored.
            String[] parts = body.split(",", -1);
            String lower = parts.length > 0 ? parts[0].trim() : "";
            String upper = parts.length > 1 ? parts[1].trim() : "";
            if (!lower.isBlank()) {
                int comparison = compareVersions(normalizedVersion, lower);
                if (comparison < 0 || (comparison == 0 && !lowerInclusive)) {
                    return false;
                }
            }
            if (!upper.isBlank()) {
                int comparison = compareVersions(normalizedVersion, upper);
                return comparison <= 0 && (comparison != 0 || upperInclusive);
            }
            return true;
        }
        // Exact match under compareVersions, so "1.0" equals "1.0.0" because missing parts count
        // as "0".
        return compareVersions(normalizedVersion, normalizedRange) == 0;
    }

    /**
     * The shorter version is padded with "0"; two digit-only parts compare numerically through
     * BigInteger, so 10 > 9 without overflow, and any other pair compares as case-insensitive
     * text. Example: 1.0-beta vs 1.0 compares "beta" with "0" as text, giving a positive result.
     */
    private static int compareVersions(String left, String right) {
        List<String> leftParts = versionParts(left);
        List<String> rightParts = versionParts(right);
        int count = Math.max(leftParts.size(), rightParts.size());
        for (int index = 0; index < count; index++) {
            String l = index < leftParts.size() ? leftParts.get(index) : "0";
            String r = index < rightParts.size() ? rightParts.get(index) : "0";
            boolean ln = l.matches("\\d+");
            boolean rn = r.matches("\\d+");
            int comparison;
            if (ln && rn) {
                comparison = new BigInteger(l).compareTo(new BigInteger(r));
            } else {
                comparison = l.compareToIgnoreCase(r);
            }
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static List<String> versionParts(String version) {
        String normalized = version == null ? "" : version.trim();
        // A leading v is dropped only when a digit follows, so v1.2 becomes 1.2 but "vanilla"
        // stays whole.
        if (normalized.startsWith("v") && normalized.length() > 1 && Character.isDigit(normalized.charAt(1))) {
            normalized = normalized.substring(1);
        }
        List<String> parts = new ArrayList<>();
        // Any run of non-alphanumeric ASCII separates parts: 1.2+build.5 gives 1, 2, build, 5; no
        // parts at all becomes [0].
        for (String part : normalized.split("[^0-9A-Za-z]+")) {
            if (!part.isBlank()) {
                parts.add(part);
            }
        }
        return parts.isEmpty() ? List.of("0") : parts;
    }

    public record Dependency(String ownerModId, String modId, String versionRange) {
        public String display() {
            // Gives the id alone when the range is blank, otherwise the id, a space and the range.
            String range = versionRange == null || versionRange.isBlank() ? "" : " " + versionRange;
            return modId + range;
        }
    }

    /**
     * modIds and modVersions keys are normalized, while display names, owners and dependency ids
     * stay as written; insertion order is kept, and displayNames and requiredDependencies may hold
     * duplicates.
     */
    public static final class Metadata {
        public final Set<String> modIds = new LinkedHashSet<>();
        public final Map<String, String> modVersions = new LinkedHashMap<>();
        public final List<String> displayNames = new ArrayList<>();
        public final List<Dependency> requiredDependencies = new ArrayList<>();

        /**
         * The first name found wins; with none, the jar's file name is used, or "unknown jar" for
         * a null path.
         */
        public String displayName(Path jar) {
            return displayNames.isEmpty()
                    ? (jar == null ? "unknown jar" : jar.getFileName().toString())
                    : displayNames.get(0);
        }
    }

    private static final class ForgeDependency {
        String modId = "";
        boolean mandatory;
        String type = "";
        String versionRange = "";
        String side = "";

        /**
         * A missing side counts as relevant; otherwise only BOTH or SERVER in any case, so
         * CLIENT-only dependencies are excluded.
         */
        boolean isServerRelevant() {
            if (side == null || side.isBlank()) {
                return true;
            }
            String normalized = side.trim().toUpperCase(Locale.ROOT);
            return "BOTH".equals(normalized) || "SERVER".equals(normalized);
        }
    }
}
