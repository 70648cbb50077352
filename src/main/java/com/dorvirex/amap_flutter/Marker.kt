/*
 * Marker holds one map marker's settings and converts them to and from a flat positional list. The
 * index order written by toList must match the indices read by fromList. Position and Bitmap are
 * nested as their own lists.
 */
package com.dorvirex.amap_flutter

data class Marker (
    val id: String,
    val position: Position,
    val bitmap: Bitmap?,
    val visible: Boolean = true,
    val clickable: Boolean = true,
    val draggable: Boolean = false,
    val infoWindowEnable: Boolean = false,
    val rotate: Float? = null,
    val zIndex: Float? = null,
    val alpha: Float = 1.0f,
    val anchor: List<Float>? = null
) {
    /**
     * A null bitmap stays null in the list rather than becoming an empty list.
     */
    fun toList(): List<Any?> {
        return listOf(
            id,
            position.toList(),
            bitmap?.toList(),
            visible,
            clickable,
            draggable,
            infoWindowEnable,
            rotate,
            zIndex,
            alpha,
            anchor
        )
    }

    companion object {
        fun fromList(list: List<Any?>): Marker {
            // Indices 0 to 2 are required and cast strictly, so a short or mistyped list throws
            // here; only the bitmap entry may be null.
            val id = list[0] as String
            val position = Position.fromList(list[1] as List<Any?>)
            val bitmap = (list[2] as List<Any?>?)?.let { Bitmap.fromList(it) }
            // Later entries fall back to the constructor defaults when missing or mistyped, so a
            // three-item list still decodes.
            val visible = list.getOrNull(3) as? Boolean ?: true
            val clickable = list.getOrNull(4) as? Boolean ?: true
            val draggable = list.getOrNull(5) as? Boolean ?: false
            val infoWindowEnable = list.getOrNull(6) as? Boolean ?: false
            val rotate = (list.getOrNull(7) as? Number)?.toFloat()
            val zIndex = (list.getOrNull(8) as? Number)?.toFloat()
            // Any Number is accepted, for example Int 1 gives 1.0f.
            val alpha = (list.getOrNull(9) as? Number)?.toFloat() ?: 1.0f
            val anchor = (list.getOrNull(10) as? List<*>)
                ?.mapNotNull { (it as? Number)?.toFloat() }
            return Marker(id, position, bitmap, visible, clickable, draggable, infoWindowEnable, rotate, zIndex, alpha, anchor)
        }
    }
}
