/*
 * Describes a circle overlay by centre, stroke, fill, visibility, z-order and radius, and converts
 * it to and from a positional list. fromList reads the layout that toList writes, but fromList
 * multiplies the stroke width by ConvertUtil.density while toList writes the stored value
 * unchanged.
 */
package com.dorvirex.amap_flutter

import android.graphics.Color

data class CircleOverlay(
    val id: String,
    val position: Position,
    val strokeWidth: Float = 10f,
    val strokeColor: Color?,
    val fillColor: Color?,
    val visible: Boolean = true,
    val zIndex: Float? = null,
    val radius: Float? = null
) {
    /**
     * Entry order must match the indices fromList reads, and colors are written as ARGB ints or
     * null.
     */
    fun toList() = listOf(
        id,
        position.toList(),
        strokeWidth,
        strokeColor?.toArgb(),
        fillColor?.toArgb(),
        visible,
        zIndex,
        radius

    )

    companion object {
        fun fromList(list: List<Any?>): CircleOverlay {
            val id = list[0] as String
            val position = Position.fromList(list[1] as List<Any?>)
            // Entries that are missing or not numbers fall back to defaults. For example, an
            // absent width gives 10f, which becomes 20f at density 2.
            val strokeWidth = (list.getOrNull(2) as? Number)?.toFloat() ?: 10f
            val strokeColor = (list.getOrNull(3) as? Number)?.let { Color.valueOf(it.toInt()) }
            val fillColor = (list.getOrNull(4) as? Number)?.let { Color.valueOf(it.toInt()) }
            val visible = (list.getOrNull(5) as? Boolean) ?: true
            val zIndex = (list.getOrNull(6) as? Number)?.toFloat()
            val radius = (list.getOrNull(7) as? Number)?.toFloat()
            return CircleOverlay(
                id,
                position,
                strokeWidth * ConvertUtil.density,
                strokeColor,
                fillColor,
                visible,
                zIndex,
                radius
            )
        }
    }
}
