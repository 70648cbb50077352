/*
 * Holds a shared mutable density, 2 until reassigned, that CircleOverlay.fromList uses to scale
 * stroke widths.
 */
package com.dorvirex.amap_flutter

class ConvertUtil {
    companion object {
        var density = 2f
    }
}
