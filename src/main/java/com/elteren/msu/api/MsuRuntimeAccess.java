/*
 * Holds one process-wide runtime context in a volatile field. bind replaces it, clear drops it,
 * and context() wraps it in an Optional that is empty before bind and after clear.
 */
package com.elteren.msu.api;

import com.elteren.msu.core.UpdaterState;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public final class MsuRuntimeAccess {
    private static volatile Context context;

    private MsuRuntimeAccess() {
    }

    /**
     * Every value except the server directory is a supplier, so readers get the value at the time
     * of the call.
     */
    public record Context(
            Path serverDir,
            Supplier<UpdaterState.Snapshot> state,
            Supplier<String> minecraftVersion,
            Supplier<String> loaderVersion,
            Supplier<String> wrapperMode,
            Supplier<Boolean> wrapperActive) {
    }

    public static void bind(Context value) {
        context = value;
    }

    public static void clear() {
        context = null;
    }

    public static Optional<Context> context() {
        return Optional.ofNullable(context);
    }
}
