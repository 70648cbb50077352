/*
 * Returns the music file maps directly, with no timeout or error handling.
 */
package com.renvivel.app.core_plugin

suspend fun getMusicFiles(plugin: CorePlugin): List<Map<String, Any>> {
    return MusicUtils.getAllMusicFiles(plugin.mContext)
}
