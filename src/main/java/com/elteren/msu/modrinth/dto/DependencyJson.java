/*
 * Mutable holder, with public snake_case fields, for one dependency of a version.
 */
package com.elteren.msu.modrinth.dto;

public final class DependencyJson {
    public String project_id;
    public String version_id;
    public String file_name;
    public String dependency_type;
}
