/*
 * Holds the metadata of one audio file, with empty or zero defaults, and flattens it into a map
 * for a platform channel reply.
 */
package com.renvivel.app.core_plugin

data class MusicFile (
    var title: String = "",
    var artist: String = "",
    var album: String = "",
    var duration: Int = 0,
    var filePath: String = "",
    var fileSize: Long = 0
){

    // 转换为Map
    fun toMap(): Map<String, Any> {
        // The album goes out under the key albumName, so readers of this map must use that key
        // rather than the property name.
        return mapOf(
            "title" to title,
            "artist" to artist,
            "albumName" to album,
            "duration" to duration,
            "filePath" to filePath,
            "fileSize" to fileSize
        )
    }

    override fun toString(): String {
        return "MusicFile(" +
                " title='$title'," +
                " artist='$artist'," +
                " album='$album'," +
                " duration=$duration," +
                " filePath='$filePath'," +
                " fileSize=$fileSize)"
    }


}
