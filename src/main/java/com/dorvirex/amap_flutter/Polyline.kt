/*
 * Converts a polyline between a positional list and a typed value, with fromList reading and
 * toList writing the same slot order. Only slot 0 (id) and slot 1 (points) are required. Every
 * later slot is optional, and a missing or mistyped entry falls back to the constructor default or
 * null.
 */
package com.dorvirex.amap_flutter

import android.graphics.Color

data class Polyline(
    val id: String,
    val points: List<Position>,
    val width: Float = 6f,
    val color: Color?,
    val alpha: Float = 1f,
    val geodesic: Boolean = false,
    val visible: Boolean = true,
    val clickable: Boolean = true,
    val gradient: Boolean = false,
    val colorList: List<Color>?,
    val lineTrimOffset: List<Float>? = null,
    val zIndex: Float? = null,
    val dashLineType: DashLineType? = null,
    val joinType: JoinType? = null,
    val capType: CapType? = null,
) {

    companion object {
        /**
         * Slots 0 and 1 use hard casts, so a short list or a wrong type there throws. Slots 2 to
         * 14 use getOrNull and safe casts instead.
         */
        fun fromList(list: List<Any?>): Polyline {
            return Polyline(
                list[0] as String,
                (list[1] as List<List<Any?>>).map {
                    Position.fromList(it)
                },
                ((list.getOrNull(2) as? Number)?.toFloat() ?: 6f) * ConvertUtil.density,
                (list.getOrNull(3) as? Number)?.let { Color.valueOf(it.toInt()) },
                (list.getOrNull(4) as? Number)?.toFloat() ?: 1f,
                list.getOrNull(5) as? Boolean ?: false,
                list.getOrNull(6) as? Boolean ?: true,
                list.getOrNull(7) as? Boolean ?: true,
                list.getOrNull(8) as? Boolean ?: false,
                (list.getOrNull(9) as? List<*>)?.mapNotNull {
                    (it as? Number)?.let { num -> Color.valueOf(num.toInt()) }
                },
                (list.getOrNull(10) as? List<*>)?.mapNotNull { (it as? Number)?.toFloat() },
                (list.getOrNull(11) as? Number)?.toFloat(),
                (list.getOrNull(12) as? String)?.let {
                    DashLineType.valueOf(it)
                },
                (list.getOrNull(13) as? String)?.let {
                    JoinType.valueOf(it)
                },
                (list.getOrNull(14) as? String)?.let {
                    CapType.valueOf(it)
                },
            )
        }
    }

    /**
     * Writes the three line style values by name.
     */
    fun toList(): List<Any?> = listOf(
        id,
        points.map { it.toList() },
        width,
        color?.toArgb(),
        alpha,
        geodesic,
        visible,
        clickable,
        gradient,
        colorList?.map { it.toArgb() },
        lineTrimOffset,
        zIndex,
        dashLineType?.name,
        joinType?.name,
        capType?.name,
    )
}
