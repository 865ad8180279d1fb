/*
 * Labelled status line; plain rendering prints "- label: detail", omitting status.
 */
package com.elteren.msu.output;

record StatusLine(String label, UpdateStatus status, String detail) implements MsuOutputLine {
}
