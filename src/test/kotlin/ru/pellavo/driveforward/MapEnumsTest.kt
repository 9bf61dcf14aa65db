/*
 * Checks that ofRaw on TileScheme and RasterDemEncoding returns the entry for a known raw integer
 * and null for an unknown one.
 */
package ru.pellavo.driveforward

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import unnamed.RasterDemEncoding
import unnamed.TileScheme

class MapEnumsTest {
    @Test
    fun ofRawFindsTheEntryOrNull() {
        assertEquals(TileScheme.TMS, TileScheme.ofRaw(1))
        assertNull(TileScheme.ofRaw(2))
        assertEquals(RasterDemEncoding.CUSTOM, RasterDemEncoding.ofRaw(2))
        assertNull(RasterDemEncoding.ofRaw(-1))
    }
}
