/*
 * Answers loader and mod questions at runtime through reflection only. The loader is found by
 * probing for a Forge class first and then a Fabric class. Each public query branches on that
 * result into reflective calls on Forge's FMLLoader and ModList or on Fabric's FabricLoader.
 * Reflective failures in these queries are caught and become neutral results such as "unknown",
 * false, an empty Optional or an empty list. A loader version given to cacheLoaderVersion
 * overrides the live lookup until clearCachedLoaderVersion resets it.
 */
package com.elteren.msu.platform;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class PlatformIntrospection {
	/**
	 * An empty string means nothing is cached. The field is volatile so a value cached on one
	 * thread is seen by loaderVersion on another.
	 */
	private static volatile String cachedLoaderVersion = "";

	private PlatformIntrospection() {
	}

	/**
	 * Null, blank and "unknown" in any case are ignored, so such input neither clears nor replaces
	 * a cached value. Other input is stored trimmed, so "  1.2  " is stored as "1.2".
	 */
	public static void cacheLoaderVersion(String version) {
		if (version == null || version.isBlank() || "unknown".equalsIgnoreCase(version.trim())) {
			return;
		}
		cachedLoaderVersion = version.trim();
	}

	public static void clearCachedLoaderVersion() {
		cachedLoaderVersion = "";
	}

	/**
	 * Forge is probed first, so when both classes are present the result is "forge". When neither
	 * is found the method still answers "fabric".
	 */
	public static String loaderType() {
		if (classPresent("net.minecraftforge.fml.loading.FMLLoader")) {
			return "forge";
		}
		if (classPresent("net.fabricmc.loader.api.FabricLoader")) {
			return "fabric";
		}
		return "fabric";
	}

	public static String loaderDisplayName() {
		return loaderDisplayName(loaderType());
	}

	/**
	 * Only "forge", compared case-insensitively, gives "Forge". Every other input, including null,
	 * gives "Fabric Loader".
	 */
	public static String loaderDisplayName(String loaderType) {
		return "forge".equalsIgnoreCase(loaderType) ? "Forge" : "Fabric Loader";
	}

	public static boolean isFabricRuntime() {
		return "fabric".equals(loaderType());
	}

	public static boolean isForgeRuntime() {
		return "forge".equals(loaderType());
	}

	/**
	 * A cached value wins over the live lookup. Both the Forge and Fabric paths answer "unknown"
	 * when the lookup fails.
	 */
	public static String loaderVersion() {
		if (!cachedLoaderVersion.isBlank()) {
			return cachedLoaderVersion;
		}
		if (isForgeRuntime()) {
			return forgeVersion("forgeVersion");
		}
		return fabricModVersion("fabricloader").orElse("unknown");
	}

	public static String minecraftVersion() {
		if (isForgeRuntime()) {
			return forgeVersion("mcVersion");
		}
		return fabricModVersion("minecraft").orElse("unknown");
	}

	public static boolean isModLoaded(String modId) {
		if (modId == null || modId.isBlank()) {
			return false;
		}
		if (isForgeRuntime()) {
			return forgeIsModLoaded(modId);
		}
		return fabricContainer(modId).isPresent();
	}

	public static Optional<String> modVersion(String modId) {
		if (modId == null || modId.isBlank()) {
			return Optional.empty();
		}
		if (isForgeRuntime()) {
			return forgeModVersion(modId);
		}
		return fabricModVersion(modId);
	}

	/**
	 * Walks container → getOrigin → getPaths and keeps only the entries that are Path objects. A
	 * missing container, a non-list result or any reflective error gives an empty list.
	 */
	public static List<Path> modOriginPaths(String modId) {
		if (modId == null || modId.isBlank()) {
			return List.of();
		}
		if (isForgeRuntime()) {
			return forgeModOriginPaths(modId);
		}
		try {
			Object container = fabricContainer(modId).orElse(null);
			if (container == null) {
				return List.of();
			}
			Object origin = container.getClass().getMethod("getOrigin").invoke(container);
			Object paths = origin.getClass().getMethod("getPaths").invoke(origin);
			if (paths instanceof List<?> list) {
				return list.stream()
						.filter(Path.class::isInstance)
						.map(Path.class::cast)
						.toList();
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return List.of();
		}
		return List.of();
	}

	private static boolean classPresent(String name) {
		try {
			// Passing false for initialization checks that the class exists without running its
			// static initializers.
			Class.forName(name, false, PlatformIntrospection.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException exception) {
			return false;
		}
	}

	/**
	 * On a runtime without FabricLoader, the ClassNotFoundException is caught here and the result
	 * is empty. The map call widens Optional<?> to Optional<Object> for callers.
	 */
	private static Optional<Object> fabricContainer(String modId) {
		try {
			Class<?> loaderType = Class.forName("net.fabricmc.loader.api.FabricLoader");
			Object loader = loaderType.getMethod("getInstance").invoke(null);
			Object optional = loaderType.getMethod("getModContainer", String.class).invoke(loader, modId);
			if (optional instanceof Optional<?> value) {
				return value.map(Object.class::cast);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Follows container → metadata → version → friendly string. A null friendly string gives an
	 * empty result, not the text "null".
	 */
	private static Optional<String> fabricModVersion(String modId) {
		try {
			Object container = fabricContainer(modId).orElse(null);
			if (container == null) {
				return Optional.empty();
			}
			Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
			Object version = metadata.getClass().getMethod("getVersion").invoke(metadata);
			Object friendly = version.getClass().getMethod("getFriendlyString").invoke(version);
			return Optional.ofNullable(friendly).map(String::valueOf);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Takes the name of a getter on FMLLoader.versionInfo(); callers pass "forgeVersion" or
	 * "mcVersion". A null value or any failure gives "unknown".
	 */
	private static String forgeVersion(String methodName) {
		try {
			Class<?> loader = Class.forName("net.minecraftforge.fml.loading.FMLLoader");
			Object versionInfo = loader.getMethod("versionInfo").invoke(null);
			Method method = versionInfo.getClass().getMethod(methodName);
			Object value = method.invoke(versionInfo);
			return value == null ? "unknown" : String.valueOf(value);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return "unknown";
		}
	}

	private static boolean forgeIsModLoaded(String modId) {
		try {
			// isLoaded is invoked without a receiver. Any result that is not a Boolean true counts
			// as not loaded.
			Object value = forgeModList().getMethod("isLoaded", String.class).invoke(null, modId);
			return value instanceof Boolean loaded && loaded;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	private static Optional<String> forgeModVersion(String modId) {
		try {
			Object container = forgeContainer(modId).orElse(null);
			if (container == null) {
				return Optional.empty();
			}
			Object modInfo = container.getClass().getMethod("getModInfo").invoke(container);
			Object version = modInfo.getClass().getMethod("getVersion").invoke(modInfo);
			return Optional.ofNullable(version).map(String::valueOf);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Follows four getters from the mod container down to the mod file's path, so the result holds
	 * at most one path.
	 */
	private static List<Path> forgeModOriginPaths(String modId) {
		try {
			Object container = forgeContainer(modId).orElse(null);
			if (container == null) {
				return List.of();
			}
			Object modInfo = container.getClass().getMethod("getModInfo").invoke(container);
			Object owningFile = modInfo.getClass().getMethod("getOwningFile").invoke(modInfo);
			Object modFile = owningFile.getClass().getMethod("getFile").invoke(owningFile);
			Object path = modFile.getClass().getMethod("getFilePath").invoke(modFile);
			if (path instanceof Path origin) {
				return List.of(origin);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return List.of();
		}
		return List.of();
	}

	private static Optional<Object> forgeContainer(String modId) {
		try {
			Object optional = forgeModList().getMethod("getModContainerById", String.class).invoke(null, modId);
			if (optional instanceof Optional<?> value) {
				return value.map(Object.class::cast);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * The ClassNotFoundException is caught by each caller as a ReflectiveOperationException.
	 */
	private static Class<?> forgeModList() throws ClassNotFoundException {
		return Class.forName("net.minecraftforge.fml.ModList");
	}

}
