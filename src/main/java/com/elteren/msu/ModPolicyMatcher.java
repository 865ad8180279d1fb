/*
 * Reads per-mod policy flags for an inspection result. A null result or config, or a flag the
 * resolved policy leaves unset, means false.
 */
package com.elteren.msu;

import com.elteren.msu.config.ModPolicies;
import com.elteren.msu.config.ModPolicy;
import com.elteren.msu.config.MsuRuntimeConfig;

public final class ModPolicyMatcher {
    private ModPolicyMatcher() {}

    public static boolean isOnHold(InstalledModsSource.Result result, MsuRuntimeConfig config) {
        if (result == null || config == null) {
            return false;
        }
        ModPolicy policy = ModPolicies.resolve(config.advanced.modPolicies, result);
        if (policy.held != null) {
            return policy.held;
        }
        return false;
    }

    public static boolean isRequiredForTarget(InstalledModsSource.Result result, MsuRuntimeConfig config) {
        if (result == null || config == null) {
            return false;
        }
        // When target readiness is "all", every mod is required whatever its policy says.
        if (config.isTargetReadinessAll()) {
            return true;
        }
        ModPolicy policy = ModPolicies.resolve(config.advanced.modPolicies, result);
        if (policy.required != null) {
            return policy.required;
        }
        return false;
    }
}
