/*
 * Pairs each tile scheme with an integer code for lookup by that code.
 */
package unnamed

public enum class TileScheme(public val raw: Int) {
    XYZ(0), TMS(1);

    public companion object {
        public fun ofRaw(raw: Int): TileScheme? {
            for (entry in entries) {
                if (entry.raw == raw) {
                    return entry
                }
            }
            // Any code other than 0 or 1 gives null.
            return null
        }
    }
}
