/*
 * Answers a Flutter permission request through the channel result: true only when every requested
 * permission was granted, and false on any denial.
 */
package com.renvivel.app.core_plugin

import com.hjq.permissions.OnPermissionCallback
import io.flutter.plugin.common.MethodChannel

class PermissionResultCallback(private val result: MethodChannel.Result) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        result.success(allGranted)
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        result.success(false)
    }
}
