/*
 * The permission callbacks CorePlugin names per request. Each one answers like PermissionCallback10
 * (true when granted, false on denial); the music list request loads its files like
 * PermissionCallback11.
 */
package com.renvivel.app.core_plugin

import com.hjq.permissions.OnPermissionCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

typealias IgnoreBatteryPermissionCallback = PermissionCallback10
typealias ManageExternalStoragePermissionCallback = PermissionCallback10
typealias PostNotificationPermissionCallback = PermissionCallback10
typealias NotificationListenerPermissionCallback = PermissionCallback10
typealias ReadExternalStoragePermissionCallback = PermissionCallback10
typealias MediaAudioPermissionCallback = PermissionCallback10
typealias SendSmsPermissionCallback = PermissionCallback10
typealias ReadPhoneStatePermissionCallback = PermissionCallback10
typealias ReadCallLogPermissionCallback = PermissionCallback10
typealias SystemMusicListCallback = PermissionCallback11

/** Answers the same keys whether or not the permission was granted. */
class AllMusicFilesWithStatusCallback(private val result: MethodChannel.Result, private val plugin: CorePlugin) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            result.success(mapOf("permissionDenied" to false, "files" to getMusicFiles13(plugin)))
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        result.success(mapOf("permissionDenied" to true, "files" to emptyList<Any>()))
    }
}
