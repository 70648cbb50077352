package com.obvero.util;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;

public class UtilsControl {

    public static FlutterJNI getDeclaredField(FlutterEngine flutterEngine) {
        FlutterJNI flutterJni = null;
        try {
            Field field = FlutterEngine.class.getDeclaredField("flutterJNI");
            field.setAccessible(true);
            flutterJni = (FlutterJNI) field.get(flutterEngine);
        } catch (Throwable e) {
            try {
                Field[] fields = FlutterEngine.class.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object value = field.get(flutterEngine);
                    if (value instanceof FlutterJNI) {
                        flutterJni = (FlutterJNI) value;
                    }
                }
            } catch (Throwable e2) {
                Log.w("lxk", "getDeclaredField_flutterJNI_Throwable:" + e);
            }
        }
        return flutterJni;
    }

    public static boolean getDeclaredIsApplicationField(DartExecutor dartExecutor) {
        boolean isApplicationRunning = false;
        try {
            Field field = DartExecutor.class.getDeclaredField("isApplicationRunning");
            field.setAccessible(true);
            isApplicationRunning = (boolean) field.get(dartExecutor);
            field.set(dartExecutor, false);
        } catch (Throwable e) {
            Log.w("lxk", "getDeclaredIsApplicationField:" + e);
        }
        return isApplicationRunning;
    }
}
