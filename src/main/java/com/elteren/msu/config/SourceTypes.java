/*
 * Interprets the configured mod source type, compared after trimming and lower-casing.
 * "mods-folder" and "mod-list" need no source path. Other types depend on a non-blank source path.
 * handlerForType maps an exact type name to its update target.
 */
package com.elteren.msu.config;

import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.output.OperatorMessages;

import java.util.Locale;

public final class SourceTypes {
    private SourceTypes() {
    }

    public static String normalizedType(MsuRuntimeConfig config) {
        if (config == null || config.mods == null) {
            return "";
        }
        return normalizedType(config.mods.sourceType);
    }

    public static String normalizedType(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) {
            return "";
        }
        return sourceType.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isConfigured(MsuRuntimeConfig runtime) {
        if (runtime == null) {
            return false;
        }
        String type = normalizedType(runtime.mods.sourceType);
        if (type.isBlank()) {
            return false;
        }
        if ("mods-folder".equals(type) || "mod-list".equals(type)) {
            return true;
        }
        // Any other non-blank type counts as configured when a source path is set, even a type
        // handlerForType would reject.
        return runtime.mods.sourcePath != null && !runtime.mods.sourcePath.isBlank();
    }

    public static boolean supportsManagedPreflight(MsuRuntimeConfig config) {
        if (config == null) {
            return false;
        }
        String type = normalizedType(config);
        if ("mods-folder".equals(type) || "mod-list".equals(type)) {
            return true;
        }
        // Among path-based types only mrpack qualifies. For example, "MrPack" with path
        // "pack.mrpack" gives true, while "zip" with the same path gives false.
        return config.mods.sourcePath != null
                && !config.mods.sourcePath.isBlank()
                && "mrpack".equals(type);
    }

    public static UpdateTargetId handlerForType(String sourceType) {
        // Matching is exact and case-sensitive, so "MRPACK" or a padded name falls to the default
        // and throws IllegalArgumentException.
        return switch (sourceType) {
            case "mrpack" -> UpdateTargetId.MRPACK;
            case "mods-folder" -> UpdateTargetId.MODS_FOLDER;
            case "mod-list" -> UpdateTargetId.MOD_LIST;
            default -> throw new IllegalArgumentException(OperatorMessages.unsupportedSourceType(sourceType));
        };
    }
}
