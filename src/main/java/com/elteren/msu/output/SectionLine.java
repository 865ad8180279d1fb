/*
 * Section heading line; a null count omits the parenthesised total.
 */
package com.elteren.msu.output;

record SectionLine(String title, Integer count) implements MsuOutputLine {
}
