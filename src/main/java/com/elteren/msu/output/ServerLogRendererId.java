/*
 * Names the renderer recorded in a ServerLogRenderResult.
 */
package com.elteren.msu.output;

public enum ServerLogRendererId {
    BFC_HEX,
    EMBEDDED_MINECRAFT_ANSI,
    ANSI_TERMINAL,
    PLAIN
}
