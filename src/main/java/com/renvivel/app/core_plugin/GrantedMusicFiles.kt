/*
 * Loads music files on the IO dispatcher, logs how many were found and replies to Flutter. Any
 * thrown error sends an empty list instead, and the finally block logs an end marker whether
 * loading succeeded or failed.
 */
package com.renvivel.app.core_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun grantedMusicFiles(plugin: CorePlugin, result: MethodChannel.Result) {
    
    try {
        // A timeout after 100000 ms gives an empty list, so the size log shows 0.
        val musicFiles = withTimeoutOrNull(100000) {
            withContext(Dispatchers.IO) {
                MusicUtils.getAllMusicFiles(plugin.mContext)
            }
        } ?: emptyList()
        LogUtil.getInstance(plugin.mContext).sendMessage("getAllMusicFiles size=${musicFiles.size}")
        result.success(musicFiles)
        
    } catch (e: Throwable) {
        e.printStackTrace()
        LogUtil.getInstance(plugin.mContext).sendMessage("getAllMusicFiles error: ${e.message}")
        result.success(emptyList<String>())
    }finally {
         LogUtil.getInstance(plugin.mContext).sendMessage("getAllMusicFiles_end")
    }
}
