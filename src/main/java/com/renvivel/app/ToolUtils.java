/*
 * Resolves the running process's name by trying three lookups in turn, keeping the first non-empty
 * answer in a static field so later calls skip the work. It also reads the private engine map
 * inside FlutterEngineCache by reflection to report how many engines are cached and under which
 * ids.
 */
package com.renvivel.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToolUtils {
    /**
     * Holds the last resolved name; while it is null or empty, every call to getCurrentProcessName
     * runs the lookups again.
     */
    private static String currentProcessName;
    static final String Flutter_SP_KEY = "FlutterSharedPreferences";
    static final String Flutter_ENTER_Activity_KEY = "flutter.enterFlutterActivity";

    static final String FLUTTER_ENGINE_CACHE_KEY = "flutter_engine_main";

    /**
     * 获取当前进程名称
     */
    public static String getCurrentProcessName(Context context) {

        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        //1)通过Application的API获取当前进程名
        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        //2)通过反射ActivityThread获取当前进程名
        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        //3)通过ActivityManager获取当前进程名
        currentProcessName = getCurrentProcessNameByActivityManager(context);
        return currentProcessName;
    }

    /**
     * 通过Application新的API获取进程名，无需反射，无需IPC
     **/
    public static String getCurrentProcessNameByApplication() {
        return Application.getProcessName();
    }

    /**
     * 通过反射ActivityThread获取进程名，避免了ipc
     **/
    public static String getCurrentProcessNameByActivityThread() {
        try {
            // Passing false to Class.forName loads the class without running its static
            // initializers; the method is static, so it is invoked with a null receiver and no
            // arguments.
            final Method declaredMethod =
                    Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                            .getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            final Object invoke = declaredMethod.invoke(null);
            // A null or non-String result falls through and returns null.
            if (invoke instanceof String) {
                return (String) invoke;
            }
        } catch (Throwable throwable) {
            // Any failure, such as a missing class or method or an access error, is only printed,
            // and the method returns null.
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * 通过ActivityManager 获取进程名，需要IPC通信
     **/
    public static String getCurrentProcessNameByActivityManager(Context context) {
        if (context == null) return null;

        // The process list is scanned for the entry whose pid matches this process; if none
        // matches, the result is null.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                    mActivityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }

        return null;
    }

    public static Map<String, FlutterEngine> getCachedEngines(FlutterEngineCache instance) {
        try{
            // The field's value is returned as the map itself, not a copy, so changes to it affect
            // the cache.
            Field field = FlutterEngineCache.class.getDeclaredField("cachedEngines");
            field.setAccessible(true);
            return (Map<String, FlutterEngine>) field.get(instance);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static int getCachedEngineCount(FlutterEngineCache instance){
        Map<String, FlutterEngine> engines = getCachedEngines(instance);
        // A failed reflective read counts as zero engines.
        return engines != null ? engines.size() : 0;
    }

    public static Set<String> getAllCachedEngineIds(FlutterEngineCache instance){
        Map<String, FlutterEngine> engines = getCachedEngines(instance);
        if(engines != null){
            // The key set is a view backed by the cache's own map, so removing ids from it removes
            // those engines from the cache.
            return engines.keySet();
        }
        // A failed reflective read yields a new empty set rather than null.
        return new HashSet<>();
    }

}
