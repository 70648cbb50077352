/*
 * Converts a screen point to and from the two-slot list [x, y]; both slots must be present as
 * Double, or decoding throws.
 */
package com.dorvirex.amap_flutter

data class ScreenCoordinate(
    val x: Double,
    val y: Double,
) {

    companion object {
        fun fromList(list: List<Any?>): ScreenCoordinate {
            return ScreenCoordinate(
                list[0] as Double,
                list[1] as Double,
            )
        }
    }

    fun toList(): List<Any?> = listOf(
        x,
        y,
    )
}
