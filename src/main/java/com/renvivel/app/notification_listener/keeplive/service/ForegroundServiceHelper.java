/*
 * Starts and binds services while coping with the platform's limits on starting foreground
 * services from the background. startForegroundServiceSafely first asks canStartForegroundService.
 * On API 31 and above, that method finds this app's own process among the running processes and
 * judges it by its importance. When the check says no, or the foreground start throws, control
 * falls through to startRegularServiceSafely. Every method is static and keeps no state, and each
 * one catches exceptions and reports failure as a false return instead of throwing.
 */
package com.renvivel.app.notification_listener.keeplive.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ForegroundServiceHelper {
    private static final String TAG = "ForegroundServiceHelper";
    
    /**
     * Returns true when either the foreground start or the regular fallback returned without
     * throwing. It returns false only when the fallback also failed or something outside the inner
     * try threw.
     */
    public static boolean startForegroundServiceSafely(Context context, Class<? extends Service> serviceClass) {
        try {
            Intent intent = new Intent(context, serviceClass);
            
            // Android 12+ 需要检查是否允许启动前台服务
            if (!canStartForegroundService(context)) {
                Log.d(TAG, "App in background or cannot start foreground service, using regular service");
                return startRegularServiceSafely(context, serviceClass);
            }
            
            // The check above only estimates, so the system can still refuse the start here. Every
            // exception branch below leads to the same regular-service fallback and differs only
            // in its log text.
            try {
                context.startForegroundService(intent);
                Log.d(TAG, "Successfully started foreground service: " + serviceClass.getSimpleName());
                return true;
            } catch (IllegalStateException e) {
                // Android 12+ 可能抛出 ForegroundServiceStartNotAllowedException
                Log.w(TAG, "ForegroundService not allowed (app in background), using regular service: " + e.getMessage());
                return startRegularServiceSafely(context, serviceClass);
            } catch (SecurityException e) {
                Log.w(TAG, "Security exception starting foreground service, using regular service: " + e.getMessage());
                return startRegularServiceSafely(context, serviceClass);
            } catch (Exception e) {
                Log.w(TAG, "Exception starting foreground service, using regular service: " + e.getMessage());
                return startRegularServiceSafely(context, serviceClass);
            }
        } catch (Exception e) {
            // Reached only if building the Intent or logging throws, so no fallback start is tried
            // on this path.
            Log.e(TAG, "Unexpected error starting service: " + serviceClass.getSimpleName() + ", error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Plain startService with no foreground promotion. Any exception, such as the platform
     * refusing a start from the background, becomes a false return instead of propagating.
     */
    private static boolean startRegularServiceSafely(Context context, Class<? extends Service> serviceClass) {
        try {
            Intent intent = new Intent(context, serviceClass);
            context.startService(intent);
            Log.d(TAG, "Successfully started regular service: " + serviceClass.getSimpleName());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start regular service: " + serviceClass.getSimpleName() + ", error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 检查是否可以启动前台服务
     * Android 12+ 限制了后台启动前台服务
     */
    public static boolean canStartForegroundService(Context context) {
        // Any exception during the lookup gives false, so callers then take the regular-service
        // path.
        try {
            // Android 12 (API 31) 开始限制后台启动前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                    if (processes != null) {
                        String packageName = context.getPackageName();
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            // A process counts only when its name equals the package name exactly,
                            // so a process whose name differs from the package name is never
                            // matched.
                            if (packageName.equals(process.processName)) {
                                // 检查应用是否在前台或有前台服务优先级
                                boolean canStart = process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
                                // Lower importance numbers mean higher priority. For example,
                                // IMPORTANCE_FOREGROUND (100) is at or below
                                // IMPORTANCE_FOREGROUND_SERVICE (125) and passes, while
                                // IMPORTANCE_CACHED (400) fails.
                                Log.d(TAG, "App process importance: " + process.importance + ", can start foreground: " + canStart);
                                return canStart;
                            }
                        }
                    }
                }
                // 如果无法找到进程信息，保守处理，使用普通服务
                Log.d(TAG, "Cannot determine app state, assuming background");
                return false;
            }
            
            // Android 12 以下版本没有这个限制
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Error checking foreground service capability: " + e.getMessage());
            // 异常时保守处理
            return false;
        }
    }
    
    /**
     * 安全的服务绑定方法
     */
    public static boolean bindServiceSafely(Context context, Class<? extends Service> serviceClass, 
                                          ServiceConnection connection, int flags) {
        // Returns bindService's own answer, which only says whether the system accepted the bind
        // request; the connection callbacks arrive later. Flags pass through unchanged, and an
        // exception is logged and turned into false.
        try {
            Intent intent = new Intent(context, serviceClass);
            boolean result = context.bindService(intent, connection, flags);
            Log.d(TAG, "Bind service result: " + result + " for " + serviceClass.getSimpleName());
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind service: " + serviceClass.getSimpleName() + ", error: " + e.getMessage());
            return false;
        }
    }
}
