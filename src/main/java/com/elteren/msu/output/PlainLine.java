/*
 * Output line carrying a ready message and its StyleToken.
 */
package com.elteren.msu.output;

record PlainLine(String message, StyleToken token) implements MsuOutputLine {
}
