/*
 * Routes mods check and stage calls to one of three handlers built in the constructor: an mrpack
 * handler and two managed-source handlers, for the mods folder and the mod list. resolve asks
 * ConfigSourceResolver which target id the config selects; callers pass that resolved id to check
 * or stage. An id with no handler, such as CONFIGURED before it is resolved, makes the lookup
 * throw IllegalArgumentException.
 */
package com.elteren.msu.target.mods;

import com.elteren.msu.ManagedSourceTargetHandler;
import com.elteren.msu.MrpackTargetHandler;
import com.elteren.msu.UpdateTargetHandler;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModsTargetHandler {
    /**
     * The concrete mod target ids; isModsTarget also accepts CONFIGURED, which has no entry in
     * handlers.
     */
    private static final EnumSet<UpdateTargetId> MOD_TARGETS = EnumSet.of(
            UpdateTargetId.MRPACK,
            UpdateTargetId.MODS_FOLDER,
            UpdateTargetId.MOD_LIST
    );

    private final ConfigSourceResolver sourceResolver;
    private final Map<UpdateTargetId, UpdateTargetHandler> handlers = new LinkedHashMap<>();

    public ModsTargetHandler() {
        this(new ConfigSourceResolver());
    }

    public ModsTargetHandler(ConfigSourceResolver sourceResolver) {
        this.sourceResolver = sourceResolver;
        handlers.put(UpdateTargetId.MRPACK, new MrpackTargetHandler());
        handlers.put(UpdateTargetId.MODS_FOLDER, ManagedSourceTargetHandler.modsFolder());
        handlers.put(UpdateTargetId.MOD_LIST, ManagedSourceTargetHandler.modList());
    }

    public static boolean isModsTarget(UpdateTargetId targetId) {
        return targetId == UpdateTargetId.CONFIGURED || MOD_TARGETS.contains(targetId);
    }

    public CheckResult check(UpdateTargetId resolved, UpdateContext context) throws Exception {
        return handler(resolved).check(context);
    }

    /**
     * Throws IllegalStateException before delegating when the handler does not support staging.
     */
    public StageResult stage(UpdateTargetId resolved, UpdateContext context) throws Exception {
        UpdateTargetHandler handler = handler(resolved);
        if (!handler.supportsStage()) {
            throw new IllegalStateException("Target does not support staging: " + resolved.commandName());
        }
        return handler.stage(context);
    }

    public UpdateTargetId resolve(MsuRuntimeConfig config) {
        return sourceResolver.resolveHandlerId(config);
    }

    private UpdateTargetHandler handler(UpdateTargetId resolved) {
        UpdateTargetHandler handler = handlers.get(resolved);
        if (handler == null) {
            throw new IllegalArgumentException("No mods handler for target: " + resolved.commandName());
        }
        return handler;
    }
}
