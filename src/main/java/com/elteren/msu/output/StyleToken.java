package com.elteren.msu.output;

/**
 * Shared semantic styling tokens. Renderers map these to concrete styles.
 */
public enum StyleToken {
    /**
     * These are semantic names only. The plain renderer ignores them, and each styled renderer
     * picks concrete styles.
     */
    PREFIX,
    SECTION,
    LABEL,
    VALUE,
    VALUE_OK,
    VALUE_WARN,
    VALUE_BAD,
    VERSION_OLD,
    VERSION_NEW,
    VERSION_NEUTRAL,
    TYPE_RELEASE,
    TYPE_BETA,
    TYPE_ALPHA,
    STATUS_APPLIED,
    STATUS_BLOCKED,
    STATUS_UPDATE_AVAILABLE,
    MINECRAFT_BASE_VERSION,
    MINECRAFT_PATCH_VERSION,
    ERROR,
    WARNING,
    INFO
}
