package com.elteren.msu;

import com.elteren.msu.modrinth.UrlModrinthClient;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.platform.PlatformIntrospection;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Modrinth project lookups: a project by id or slug, its versions for the running loader, and an
 * exact-name search. URLs are built on the public API base so the configured base override
 * applies.
 */
final class ModrinthProjectResolver {
    private static final Gson GSON = new Gson();
    private static final String API = "https://api.modrinth.com/v2";

    private ModrinthProjectResolver() {
    }

    /**
     * Search hits carry the project id as project_id.
     */
    private static final class SearchJson {
        List<Hit> hits;

        static final class Hit {
            String project_id;
            String slug;
            String title;
        }
    }

    /**
     * Never null and never throws: any failure gives an empty project, whose blank id means "not
     * found".
     */
    static InstalledModsSource.ProjectJson projectOrEmpty(Path serverDir, String projectIdOrSlug) {
        try {
            return project(projectIdOrSlug);
        } catch (Exception ignored) {
            return new InstalledModsSource.ProjectJson();
        }
    }

    /**
     * Versions for the running loader. An empty game version list requests every Minecraft
     * version; the caller classifies compatibility itself.
     */
    static List<VersionJson> projectVersions(Path serverDir, String projectId, List<String> acceptedGameVersions)
            throws IOException {
        String url = API + "/project/" + encode(projectId)
                + "/version?loaders=" + encode(GSON.toJson(List.of(PlatformIntrospection.loaderType())))
                + (acceptedGameVersions == null || acceptedGameVersions.isEmpty()
                        ? "" : "&game_versions=" + encode(GSON.toJson(acceptedGameVersions)))
                + "&include_changelog=false";
        VersionJson[] versions = GSON.fromJson(UrlModrinthClient.INSTANCE.getJson(url), VersionJson[].class);
        return versions == null ? List.of() : List.of(versions);
    }

    /**
     * Tries the token as a project id or slug, then as an exact project title (or slug) among the
     * search hits. Not found gives an empty project; a failed search throws.
     */
    static InstalledModsSource.ProjectJson projectByIdSlugOrExactSearch(Path serverDir, String token) throws IOException {
        if (token == null || token.isBlank()) {
            return new InstalledModsSource.ProjectJson();
        }
        try {
            InstalledModsSource.ProjectJson project = project(token.trim());
            if (project.id != null && !project.id.isBlank()) {
                return project;
            }
        } catch (IOException notFound) {
            // A 404 and an unreachable API look alike here; the search below reports the latter.
        }
        String url = API + "/search?query=" + encode(token.trim())
                + "&facets=" + encode("[[\"project_type:mod\"]]");
        SearchJson search = GSON.fromJson(UrlModrinthClient.INSTANCE.getJson(url), SearchJson.class);
        InstalledModsSource.ProjectJson project = new InstalledModsSource.ProjectJson();
        if (search == null || search.hits == null) {
            return project;
        }
        for (SearchJson.Hit hit : search.hits) {
            if (token.trim().equalsIgnoreCase(hit.title) || token.trim().equalsIgnoreCase(hit.slug)) {
                project.id = hit.project_id;
                project.slug = hit.slug;
                project.title = hit.title;
                return project;
            }
        }
        return project;
    }

    private static InstalledModsSource.ProjectJson project(String projectIdOrSlug) throws IOException {
        InstalledModsSource.ProjectJson project = GSON.fromJson(
                UrlModrinthClient.INSTANCE.getJson(API + "/project/" + encode(projectIdOrSlug)),
                InstalledModsSource.ProjectJson.class);
        return project == null ? new InstalledModsSource.ProjectJson() : project;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
