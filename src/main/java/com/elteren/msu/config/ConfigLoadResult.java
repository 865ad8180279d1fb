/*
 * Pairs a loaded runtime config with warnings gathered while loading.
 */
package com.elteren.msu.config;

import java.util.List;

public record ConfigLoadResult(MsuRuntimeConfig config, List<String> warnings) {
}
