package com.elteren.msu.logging;

/**
 * Minimal server-side logging contract.
 */
public interface LogBackend {
    /**
     * Implementations shown here write a null message as an empty line.
     */
    void info(String message);

    void warn(String message);

    void error(String message);
}
