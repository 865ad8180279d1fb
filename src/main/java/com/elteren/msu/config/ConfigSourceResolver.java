/*
 * Maps an already-loaded runtime config's mods section to the update handler that will process it.
 * isConfigured decides whether a usable source exists, and resolve throws when it does not.
 * resolve fills in the same default directories for mods-folder and mod-list that ConfigNormalizer
 * uses and builds an operator-facing label.
 */
package com.elteren.msu.config;

import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.output.OperatorMessages;

import java.util.Locale;

public final class ConfigSourceResolver {
    /**
     * sourceType holds the trimmed lower-case type and sourcePath the trimmed path after defaults
     * are applied.
     */
    public record ResolvedSource(UpdateTargetId handlerId, String sourceType, String sourcePath, String displayLabel) {
    }

    /**
     * mods-folder and mod-list count as configured without a path because resolve supplies
     * defaults. Any other non-blank type needs a non-blank path, so an unknown type with a path
     * returns true and then fails in handlerForType.
     */
    public boolean isConfigured(MsuRuntimeConfig runtime) {
        if (runtime == null) {
            return false;
        }
        String sourceType = normalizedType(runtime.mods.sourceType);
        if (sourceType.isBlank()) {
            return false;
        }
        if ("mods-folder".equals(sourceType) || "mod-list".equals(sourceType)) {
            return true;
        }
        return runtime.mods.sourcePath != null && !runtime.mods.sourcePath.isBlank();
    }

    public ResolvedSource resolve(MsuRuntimeConfig runtime) {
        if (!isConfigured(runtime)) {
            throw new IllegalArgumentException(OperatorMessages.sourceNotConfigured());
        }
        String sourceType = normalizedType(runtime.mods.sourceType);
        UpdateTargetId handlerId = handlerForType(sourceType);
        String sourcePath = runtime.mods.sourcePath == null ? "" : runtime.mods.sourcePath.trim();
        // The default is chosen from the handler's command name, not directly from the type
        // string.
        if ("mods-folder".equals(handlerId.commandName()) && sourcePath.isBlank()) {
            sourcePath = ".minecraft-server-updater/mods-folder";
        }
        if ("mod-list".equals(handlerId.commandName()) && sourcePath.isBlank()) {
            sourcePath = ".minecraft-server-updater/mod-list";
        }
        String displayLabel = OperatorMessages.resolvedSourceLabel(handlerId.commandName(), sourceType, sourcePath);
        return new ResolvedSource(handlerId, sourceType, sourcePath, displayLabel);
    }

    public UpdateTargetId resolveHandlerId(MsuRuntimeConfig runtime) {
        return resolve(runtime).handlerId();
    }

    private static String normalizedType(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) {
            return "";
        }
        return sourceType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The default branch catches any type other than the three known ones.
     */
    private static UpdateTargetId handlerForType(String sourceType) {
        return switch (sourceType) {
            case "mods-folder" -> UpdateTargetId.MODS_FOLDER;
            case "mod-list" -> UpdateTargetId.MOD_LIST;
            case "mrpack" -> UpdateTargetId.MRPACK;
            default -> throw new IllegalArgumentException(OperatorMessages.unsupportedSourceType(sourceType));
        };
    }
}
