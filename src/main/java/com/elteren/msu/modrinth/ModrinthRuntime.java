package com.elteren.msu.modrinth;

import com.elteren.msu.config.MsuRuntimeConfig;

/** Applies runtime Modrinth URL settings derived from env vars and config. */
public final class ModrinthRuntime {
    private ModrinthRuntime() {
    }

    public static void configureFromConfig(MsuRuntimeConfig config) {
        // A null config disallows the base URL override.
        boolean allow = config != null && config.advanced.allowModrinthBaseOverride;
        ModrinthUrlResolver resolver = ModrinthUrlResolver.fromEnv(allow);
        // The resolver is installed before any override warning is logged.
        ModrinthHttp.configure(resolver);
        resolver.logOverrideWarningIfNeeded();
    }
}
