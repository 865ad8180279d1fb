package com.elteren.msu.config;

/**
 * Thrown for a config that cannot be used. The message is shown to the operator as is.
 */
public final class ConfigException extends Exception {
    /**
     * Checked and not an IOException, so callers can tell a bad config from a failed read.
     */
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
