// Stand-in for the Modrinth API v2 (api.modrinth.com) and its file CDN (cdn.modrinth.com), which cannot be reached here: only the endpoints MSU calls, answered from a data folder of mod jars.
package com.elteren.msu.stubs.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A local Modrinth on the JDK's HTTP server, bound to 127.0.0.1. Point MSU at it with
 * {@code advanced.allowModrinthBaseOverride: true} and MSU_MODRINTH_API_BASE and
 * MSU_MODRINTH_CDN_BASE both set to its base URL.
 *
 * <p>Data folder, read again on every request:
 * <pre>
 * DATA/&lt;project&gt;/project.json               {"id": "AABBccdd", "slug": "my-mod", "title": "My Mod"}
 *                                            (slug defaults to the folder name, id to the slug, title to the slug)
 * DATA/&lt;project&gt;/&lt;version id&gt;/version.json  {"version_number": "1.2.0", "version_type": "release",
 *                                             "game_versions": ["1.21.4"], "loaders": ["fabric"],
 *                                             "date_published": "2025-01-01T00:00:00Z", "status": "listed",
 *                                             "dependencies": [{"project_id": "..", "dependency_type": "required"}]}
 * DATA/&lt;project&gt;/&lt;version id&gt;/&lt;files&gt;        the version's files (jar or mrpack); the first by name is primary
 * </pre>
 * File hashes, sizes and URLs are computed; status defaults to "listed".
 *
 * <p>Endpoints: GET /v2/project/{id|slug}, GET /v2/project/{id|slug}/version?loaders=[..]&amp;game_versions=[..],
 * GET /v2/version/{id}, GET /v2/version_file/{hash}?algorithm=sha1|sha512, POST /v2/version_files,
 * POST /v2/version_files/update, GET /v2/search?query=.., and the files at
 * GET /data/{project id}/versions/{version id}/{filename}.
 */
public final class ModrinthStandIn {
    private static final Gson GSON = new Gson();
    /** File URLs name the real CDN, so the client's CDN override is what brings them here. */
    private static final String CDN = "https://cdn.modrinth.com";

    private ModrinthStandIn() {
    }

    private record Version(JsonObject json, Path dir) {
    }

    private record Project(JsonObject json, List<Version> versions) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar modrinth-1-server.jar DATA_DIR [PORT]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Modrinth stand-in at " + baseUrl(server)
                + " (set MSU_MODRINTH_API_BASE and MSU_MODRINTH_CDN_BASE to it)");
    }

    /** Starts serving {@code data}; port 0 takes any free port. Stop it with {@code server.stop(0)}. */
    public static HttpServer start(Path data, int port) throws IOException {
        // Requests here are never rate-limited and carry no rate-limit headers, unlike Modrinth,
        // which caps how many requests each client may make.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(data, exchange);
            } catch (RuntimeException | IOException exception) {
                System.err.println("Modrinth stand-in: " + exception);
            }
        });
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(Path data, HttpExchange exchange) throws IOException {
        List<Project> projects = load(data);
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(exchange.getRequestMethod()) ? readBody(exchange) : new JsonObject();
        String route = String.join("/", List.of(path).subList(0, Math.min(path.length, 3)));
        JsonElement answer = null;
        if (path.length == 6 && path[1].equals("data") && path[3].equals("versions")) {
            Path file = findFile(projects, path[2], path[4], path[5]);
            if (file != null) {
                send(exchange, 200, Files.readAllBytes(file), "application/java-archive");
                return;
            }
        } else if (route.equals("/v2/project") && path.length == 4) {
            Project project = project(projects, path[3]);
            answer = project == null ? null : project.json();
        } else if (route.equals("/v2/project") && path.length == 5 && path[4].equals("version")) {
            // Only the loaders and game_versions parameters filter this list here; Modrinth also
            // takes a featured parameter, which this stub ignores.
            Project project = project(projects, path[3]);
            if (project != null) {
                JsonArray versions = new JsonArray();
                project.versions().stream()
                        .filter(version -> matches(version, "loaders", query.get("loaders")))
                        .filter(version -> matches(version, "game_versions", query.get("game_versions")))
                        .forEach(version -> versions.add(version.json()));
                answer = versions;
            }
        } else if (route.equals("/v2/version") && path.length == 4) {
            answer = versions(projects).filter(version -> path[3].equals(string(version.json(), "id")))
                    .map(Version::json).findFirst().orElse(null);
        } else if (route.equals("/v2/version_file") && path.length == 4) {
            Version version = byHash(projects, path[3], query.getOrDefault("algorithm", "sha1"));
            answer = version == null ? null : version.json();
        } else if (route.equals("/v2/version_files") && path.length == 3) {
            answer = hashAnswers(projects, body, false);
        } else if (route.equals("/v2/version_files") && path.length == 4 && path[3].equals("update")) {
            answer = hashAnswers(projects, body, true);
        } else if (route.equals("/v2/search")) {
            answer = search(projects, query.getOrDefault("query", ""));
        }
        if (answer == null) {
            send(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        send(exchange, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static List<Project> load(Path data) throws IOException {
        List<Project> projects = new ArrayList<>();
        for (Path dir : list(data)) {
            Path projectFile = dir.resolve("project.json");
            if (!Files.isRegularFile(projectFile)) {
                continue;
            }
            JsonObject project = JsonParser.parseString(Files.readString(projectFile)).getAsJsonObject();
            String slug = string(project, "slug").isBlank() ? dir.getFileName().toString() : string(project, "slug");
            project.addProperty("slug", slug);
            project.addProperty("id", string(project, "id").isBlank() ? slug : string(project, "id"));
            project.addProperty("title", string(project, "title").isBlank() ? slug : string(project, "title"));
            List<Version> versions = new ArrayList<>();
            for (Path versionDir : list(dir)) {
                Path versionFile = versionDir.resolve("version.json");
                if (Files.isRegularFile(versionFile)) {
                    versions.add(new Version(version(versionFile, string(project, "id")), versionDir));
                }
            }
            projects.add(new Project(project, versions));
        }
        return projects;
    }

    private static JsonObject version(Path versionFile, String projectId) throws IOException {
        JsonObject version = JsonParser.parseString(Files.readString(versionFile)).getAsJsonObject();
        String id = versionFile.getParent().getFileName().toString();
        version.addProperty("id", id);
        version.addProperty("project_id", projectId);
        if (!version.has("status")) {
            version.addProperty("status", "listed");
        }
        // Each file entry here holds only filename, url, primary, size and the sha1 and sha512
        // hashes, while Modrinth's file objects also carry file_type. A version holds only its
        // version.json plus id, project_id, status and files, whereas Modrinth always fills fields
        // such as name, changelog, downloads and author_id.
        JsonArray files = new JsonArray();
        for (Path file : list(versionFile.getParent())) {
            if (file.equals(versionFile) || !Files.isRegularFile(file)) {
                continue;
            }
            String name = file.getFileName().toString();
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1", hash(file, "SHA-1"));
            hashes.addProperty("sha512", hash(file, "SHA-512"));
            JsonObject entry = new JsonObject();
            entry.addProperty("filename", name);
            entry.addProperty("url", CDN + "/data/" + projectId + "/versions/" + id + "/" + name);
            entry.addProperty("primary", files.isEmpty());
            entry.addProperty("size", Files.size(file));
            entry.add("hashes", hashes);
            files.add(entry);
        }
        version.add("files", files);
        return version;
    }

    /** Without the parameter every version matches; with it, the version must list one of the values. */
    private static boolean matches(Version version, String field, String jsonArray) {
        if (jsonArray == null) {
            return true;
        }
        Set<String> wanted = Set.of(GSON.fromJson(jsonArray, String[].class));
        JsonElement listed = version.json().get(field);
        if (listed == null || !listed.isJsonArray()) {
            return false;
        }
        for (JsonElement value : listed.getAsJsonArray()) {
            if (wanted.contains(value.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each requested hash to the version holding that file or, for updates, to the newest
     * version of the same project (by date_published) that passes the loaders and game_versions
     * filters of the body.
     */
    private static JsonObject hashAnswers(List<Project> projects, JsonObject body, boolean update) {
        String algorithm = string(body, "algorithm").isBlank() ? "sha1" : string(body, "algorithm");
        String loaders = body.has("loaders") ? body.get("loaders").toString() : null;
        String gameVersions = body.has("game_versions") ? body.get("game_versions").toString() : null;
        JsonObject answer = new JsonObject();
        if (!body.has("hashes")) {
            return answer;
        }
        for (JsonElement element : body.getAsJsonArray("hashes")) {
            String hash = element.getAsString();
            Version version = byHash(projects, hash, algorithm);
            if (version != null && update) {
                String projectId = string(version.json(), "project_id");
                version = versions(projects)
                        .filter(candidate -> projectId.equals(string(candidate.json(), "project_id")))
                        .filter(candidate -> matches(candidate, "loaders", loaders))
                        .filter(candidate -> matches(candidate, "game_versions", gameVersions))
                        .max((left, right) -> string(left.json(), "date_published")
                                .compareTo(string(right.json(), "date_published")))
                        .orElse(null);
            }
            if (version != null) {
                answer.add(hash, version.json());
            }
        }
        return answer;
    }

    private static Version byHash(List<Project> projects, String hash, String algorithm) {
        return versions(projects).filter(version -> {
            for (JsonElement file : version.json().getAsJsonArray("files")) {
                if (hash.equalsIgnoreCase(string(file.getAsJsonObject().getAsJsonObject("hashes"), algorithm))) {
                    return true;
                }
            }
            return false;
        }).findFirst().orElse(null);
    }

    /** Hits are the projects whose slug or title contains the query, ignoring case. */
    private static JsonObject search(List<Project> projects, String query) {
        // Search here is a case-insensitive substring test on slug and title. It ignores any
        // facets, index, offset and limit parameters and answers with hits alone, each with only
        // project_id, slug and title. Modrinth's search ranks its results, honours those
        // parameters, gives fuller hits and also returns offset, limit and total_hits.
        String needle = query.toLowerCase(Locale.ROOT);
        JsonArray hits = new JsonArray();
        for (Project project : projects) {
            String slug = string(project.json(), "slug");
            String title = string(project.json(), "title");
            if (slug.toLowerCase(Locale.ROOT).contains(needle) || title.toLowerCase(Locale.ROOT).contains(needle)) {
                JsonObject hit = new JsonObject();
                hit.addProperty("project_id", string(project.json(), "id"));
                hit.addProperty("slug", slug);
                hit.addProperty("title", title);
                hits.add(hit);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("hits", hits);
        return answer;
    }

    private static Project project(List<Project> projects, String idOrSlug) {
        return projects.stream()
                .filter(project -> idOrSlug.equals(string(project.json(), "id"))
                        || idOrSlug.equalsIgnoreCase(string(project.json(), "slug")))
                .findFirst().orElse(null);
    }

    private static Stream<Version> versions(List<Project> projects) {
        return projects.stream().flatMap(project -> project.versions().stream());
    }

    private static Path findFile(List<Project> projects, String projectId, String versionId, String filename) {
        return versions(projects)
                .filter(version -> projectId.equals(string(version.json(), "project_id"))
                        && versionId.equals(string(version.json(), "id")))
                .map(version -> version.dir().resolve(filename))
                .filter(file -> !filename.equals("version.json") && Files.isRegularFile(file))
                .findFirst().orElse(null);
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().toList();
        }
    }

    private static String hash(Path file, String algorithm) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
