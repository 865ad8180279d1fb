/*
 * Each of the six constants fixes its command name once at construction, and commandName() returns
 * it, e.g. MODS_FOLDER gives "mods-folder".
 */
package com.elteren.msu;

/**
 * Update target identifiers with their command names.
 */
public enum UpdateTargetId {
    CONFIGURED("configured"),
    MRPACK("mrpack"),
    MODS_FOLDER("mods-folder"),
    MOD_LIST("mod-list"),
    SERVER("server"),
    SELF("self");

    private final String commandName;

    UpdateTargetId(String commandName) {
        this.commandName = commandName;
    }

    public String commandName() {
        return commandName;
    }
}
