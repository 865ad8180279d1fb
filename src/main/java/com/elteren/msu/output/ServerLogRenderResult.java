/*
 * Pairs rendered server-log text with the id of the renderer used.
 */
package com.elteren.msu.output;

public record ServerLogRenderResult(String text, ServerLogRendererId rendererId) {
}
