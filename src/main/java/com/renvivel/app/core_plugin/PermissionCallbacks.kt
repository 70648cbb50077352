/*
 * The permission callbacks CorePlugin names per request. Each one answers like
 * PermissionResultCallback (true when granted, false on denial); the music list request loads its
 * files like MusicFilesPermissionCallback.
 */
package com.renvivel.app.core_plugin

import com.hjq.permissions.OnPermissionCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

typealias IgnoreBatteryPermissionCallback = PermissionResultCallback
typealias ManageExternalStoragePermissionCallback = PermissionResultCallback
typealias PostNotificationPermissionCallback = PermissionResultCallback
typealias NotificationListenerPermissionCallback = PermissionResultCallback
typealias ReadExternalStoragePermissionCallback = PermissionResultCallback
typealias MediaAudioPermissionCallback = PermissionResultCallback
typealias SendSmsPermissionCallback = PermissionResultCallback
typealias ReadPhoneStatePermissionCallback = PermissionResultCallback
typealias ReadCallLogPermissionCallback = PermissionResultCallback
typealias SystemMusicListCallback = MusicFilesPermissionCallback

/** Answers the same keys whether or not the permission was granted. */
class AllMusicFilesWithStatusCallback(private val result: MethodChannel.Result, private val plugin: CorePlugin) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            result.success(mapOf("permissionDenied" to false, "files" to getMusicFiles(plugin)))
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        result.success(mapOf("permissionDenied" to true, "files" to emptyList<Any>()))
    }
}
