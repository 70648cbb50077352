/*
 * When the permission request is granted, this loads the music file entries off the main thread
 * and sends them back to Flutter. A denial sends null, which Flutter can tell apart from an empty
 * list. The reply is sent on the main dispatcher once the IO work finishes.
 */
package com.renvivel.app.core_plugin

import com.hjq.permissions.OnPermissionCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MusicFilesPermissionCallback(private val result: MethodChannel.Result, private val plugin: CorePlugin) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // If loading takes longer than 100000 ms, the result is null and becomes an empty
                // list instead of an error.
                val musicFiles = withTimeoutOrNull(100000) {
                    withContext(Dispatchers.IO) {
                        MusicUtils.getAllMusicFiles(plugin.mContext)
                    }
                } ?: emptyList()
                
                result.success(musicFiles)
            } catch (e: Exception) {
                e.printStackTrace()
                result.success(emptyList<String>())
            }
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        result.success(null)
    }
}
