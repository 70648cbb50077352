package com.renvivel.app.core_plugin

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** Reads the device's audio files from MediaStore for CorePlugin. */
object MusicUtils {

    fun getAllMusicFiles(context: Context): List<Map<String, Any>> {
        val files = ArrayList<Map<String, Any>>()
        val projection = arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE)
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)?.use { c ->
            while (c.moveToNext()) {
                files.add(MusicFile(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "",
                    c.getInt(3), c.getString(4) ?: "", c.getLong(5)).toMap())
            }
        }
        return files
    }

    /** A readable file path for the track: the path itself, else a MediaStore match by name or a cached copy of a content uri. */
    fun resolveLocalMusicPath(context: Context, filePath: String, displayName: String?, mimeType: String?): String? {
        if (filePath.isNotEmpty() && File(filePath).canRead()) return filePath
        if (filePath.startsWith("content://")) {
            val target = File(context.cacheDir, displayName ?: Uri.parse(filePath).lastPathSegment ?: "music")
            context.contentResolver.openInputStream(Uri.parse(filePath))?.use { input -> target.outputStream().use { input.copyTo(it) } }
                ?: return null
            return target.absolutePath
        }
        val name = displayName ?: File(filePath).name
        val selection = StringBuilder(MediaStore.Audio.Media.DISPLAY_NAME + " = ?")
        val args = arrayListOf(name)
        if (mimeType != null) {
            selection.append(" AND " + MediaStore.Audio.Media.MIME_TYPE + " = ?")
            args.add(mimeType)
        }
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA),
            selection.toString(), args.toTypedArray(), null)?.use { c -> if (c.moveToFirst()) return c.getString(0) }
        return null
    }

    fun getMetadata(path: String, context: Context): Map<String, Any?> {
        val retriever = MediaMetadataRetriever()
        try {
            if (path.startsWith("content://")) retriever.setDataSource(context, Uri.parse(path)) else retriever.setDataSource(path)
            return mapOf(
                "title" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                "artist" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                "albumName" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                "duration" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull(),
                "filePath" to path,
            )
        } finally {
            retriever.release()
        }
    }
}
