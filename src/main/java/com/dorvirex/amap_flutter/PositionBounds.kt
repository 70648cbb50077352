/*
 * Holds two optional corner positions and converts them to and from a two-slot list; a missing or
 * non-list slot becomes a null corner instead of failing.
 */
package com.dorvirex.amap_flutter

data class PositionBounds(
    val northeast: Position?,
    val southwest: Position?,
) {

    companion object {
        fun fromList(list: List<Any?>): PositionBounds {
            return PositionBounds(
                (list.getOrNull(0) as? List<Any?>)?.let { Position.fromList(it) },
                (list.getOrNull(1) as? List<Any?>)?.let { Position.fromList(it) },
            )
        }
    }

    fun toList(): List<Any?> = listOf(
        northeast?.toList(),
        southwest?.toList(),
    )
}
