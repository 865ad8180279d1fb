/*
 * Pins the rules of VersionOrder: numeric parts compare by value, missing parts count as zero,
 * pre-releases rank below their release, and build metadata after + breaks ties in compare but is
 * ignored by compareCore.
 */
package com.elteren.msu.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elteren.msu.util.VersionOrder.Order;

import org.junit.jupiter.api.Test;

/** The ordering every "is this newer" decision of the updater rests on. */
class VersionOrderTest {
    @Test
    void numericPartsCompareAsNumbersAndPaddingIsEqual() {
        // 10 > 9 as numbers, though "10" < "9" as text.
        assertEquals(Order.HIGHER, VersionOrder.compare("1.20.10", "1.20.9"));
        assertEquals(Order.EQUAL, VersionOrder.compare("1.0", "1.0.0"));
    }

    @Test
    void preReleasesRankBelowTheReleaseAndByTheirNumber() {
        assertEquals(Order.LOWER, VersionOrder.compare("0.2.0-beta.11", "0.2.0"));
        // beta.11 beats beta.2 because 11 > 2, and rc ranks above beta.
        assertEquals(Order.HIGHER, VersionOrder.compare("0.2.0-beta.11", "0.2.0-beta.2"));
        assertEquals(Order.HIGHER, VersionOrder.compare("0.2.0-rc.1", "0.2.0-beta.11"));
    }

    @Test
    void buildMetadataOnlyDecidesEqualCores() {
        assertEquals(Order.EQUAL, VersionOrder.compareCore("0.3.0+1.21.4", "0.3.0+1.21.1"));
        // The cores 1.0 are equal, so the +5 metadata decides and the plain version is lower.
        assertEquals(Order.LOWER, VersionOrder.compare("1.0", "1.0+5"));
    }
}
