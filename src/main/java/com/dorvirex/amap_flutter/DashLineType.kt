/*
 * Maps integer codes 0, 1 and 2 to dash styles, and ofRaw returns null for any other code.
 */
package com.dorvirex.amap_flutter

enum class DashLineType(val raw: Int) {
    NONE(0),
    SQUARE(1),
    CIRCLE(2);

    companion object {
        fun ofRaw(raw: Int): DashLineType? {
            return values().firstOrNull { it.raw == raw }
        }
    }
}
