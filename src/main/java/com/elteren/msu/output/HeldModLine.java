/*
 * Output line kind holding only a mod name, appended by MsuOutputBuilder.heldMod.
 */
package com.elteren.msu.output;

record HeldModLine(String name) implements MsuOutputLine {
}
