/*
 * Mutable holder for one version with its game versions, dependencies and files.
 */
package com.elteren.msu.modrinth.dto;

import java.util.List;

public final class VersionJson {
    public String id;
    public String name;
    public String project_id;
    public String version_number;
    public String version_type;
    public String status;
    public String date_published;
    public List<String> game_versions;
    public List<DependencyJson> dependencies;
    public List<FileJson> files;
    /**
     * These two compatibility notes are transient, so serializers that honor the modifier skip
     * them.
     */
    public transient String compatibilityMode;
    public transient String compatibilityReason;
}
