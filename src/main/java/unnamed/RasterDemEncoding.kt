/*
 * Pairs each raster DEM encoding with an integer code so callers can look an entry up by that
 * code.
 */
package unnamed

public enum class RasterDemEncoding(public val raw: Int) {
    TERRARIUM(0), MAPBOX(1), CUSTOM(2);

    public companion object {
        public fun ofRaw(raw: Int): RasterDemEncoding? {
            for (entry in entries) {
                if (entry.raw == raw) {
                    return entry
                }
            }
            // Any code other than 0, 1 or 2 gives null.
            return null
        }
    }
}
