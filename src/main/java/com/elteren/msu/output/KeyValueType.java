/*
 * Category tag stored on each KeyValueLine and chosen by whoever builds it.
 */
package com.elteren.msu.output;

public enum KeyValueType {
    CONFIG,
    STATUS,
    VERSION,
    PATH,
    GENERAL
}
