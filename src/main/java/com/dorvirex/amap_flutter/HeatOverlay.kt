/*
 * Describes a heat-map overlay of points with a color gradient, start points, zoom range, opacity
 * and radius, and converts it to and from a positional list. The first four entries are required,
 * and later ones fall back to the constructor defaults when they are absent or of the wrong type.
 */
package com.dorvirex.amap_flutter

import android.graphics.Color

data class HeatOverlay(
    val id: String,
    val points: List<Position>,
    val colors: List<Color>,
    val startPoints: List<Float>,
    val minZoom: Float = 5f,
    val maxZoom: Float = 11f,
    val opacity: Float = 0.6f,
    val visible: Boolean = true,
    val zIndex: Float? = null,
    val radius: Int = 12,
) {
    /**
     * Entry order must match the indices fromList reads, and colors are written as ARGB ints.
     */
    fun toList() = listOf(
          id,
          points.map { it.toList() },
          colors.map { it.toArgb() },
          startPoints,
          minZoom,
          maxZoom,
          opacity,
          visible,
          zIndex,
          radius
    )

  companion object {
    fun fromList(list: List<Any?>): HeatOverlay {
      val id = list[0] as String
      // A missing or mistyped required entry throws rather than falling back to a default.
      val points = (list[1] as List<*>).map { Position.fromList(it as List<Any?>) }
      val colors = (list[2] as List<*>).map { Color.valueOf((it as Number).toInt()) }
      val startPoints = (list[3] as List<*>).map { (it as Number).toFloat() }

      val minZoom = (list.getOrNull(4) as? Number)?.toFloat() ?: 5f
      val maxZoom = (list.getOrNull(5) as? Number)?.toFloat() ?: 11f
      val opacity = (list.getOrNull(6) as? Number)?.toFloat() ?: 0.6f
      val visible = (list.getOrNull(7) as? Boolean) ?: true
      val zIndex = (list.getOrNull(8) as? Number)?.toFloat()
      val radius = (list.getOrNull(9) as? Number)?.toInt() ?: 12
      return HeatOverlay(id, points, colors, startPoints, minZoom, maxZoom, opacity, visible, zIndex, radius)
    }
  }
}
