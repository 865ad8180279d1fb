/*
 * Chooses the readiness to use when staging mods. A readiness cached in the command session is
 * reused when it matches the expected Minecraft version. Otherwise the supplied evaluator computes
 * a fresh readiness.
 */
package com.elteren.msu.target.mods;

import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.core.UpdateContext;

import java.util.Optional;

/**
 * Ensures managed-mod staging uses readiness that matches the expected Minecraft version.
 */
public final class ModStageSupport {
	private ModStageSupport() {
	}

	@FunctionalInterface
	public interface ReadinessSupplier {
		ManagedModReadiness.Readiness get() throws Exception;
	}

	public static ManagedModReadiness.Readiness readinessForStage(UpdateContext context,
			ReadinessSupplier evaluate) throws Exception {
		return readinessForStage(context, null, evaluate);
	}

	public static ManagedModReadiness.Readiness readinessForStage(UpdateContext context,
			String expectedMinecraftVersion,
			ReadinessSupplier evaluate) throws Exception {
		Optional<ManagedModReadiness.Readiness> cached = context.commandSession().modReadiness(context);
		// A cached readiness for a different target version is ignored, and evaluate runs instead.
		if (cached.isPresent() && targetMatches(cached.get(), expectedMinecraftVersion)) {
			return cached.get();
		}
		return evaluate.get();
	}

	private static boolean targetMatches(ManagedModReadiness.Readiness readiness,
			String expectedMinecraftVersion) {
		// With no expected version, any cached readiness matches. With one, the stored target must
		// be present and equal after trimming both sides.
		if (expectedMinecraftVersion == null || expectedMinecraftVersion.isBlank()) {
			return true;
		}
		if (readiness == null || readiness.targetMinecraftVersion() == null) {
			return false;
		}
		return expectedMinecraftVersion.trim().equals(readiness.targetMinecraftVersion().trim());
	}
}
