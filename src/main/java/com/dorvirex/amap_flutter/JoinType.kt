/*
 * Maps integer codes 0, 1 and 2 to line join styles, and ofRaw returns null for unknown codes.
 */
package com.dorvirex.amap_flutter

enum class JoinType(val raw: Int) {
    BEVEL(0),  //斜角
    MITER(1),   //尖角
    ROUND(2);   //圆角

    companion object {
        fun ofRaw(raw: Int): JoinType? {
            return values().firstOrNull { it.raw == raw }
        }
    }
}
