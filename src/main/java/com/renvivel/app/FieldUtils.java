/*
 * Uses reflection to clear private references inside a FlutterFragment.
 * getDeclaredFlutterViewField nulls the flutterView and host fields of the fragment's delegate
 * object, and getDeclaredDelegateField nulls the delegate field itself. The first method reaches
 * the delegate through the field the second one clears, so once the second has run, the first
 * finds a null delegate and only logs a warning.
 */
package com.renvivel.app;

import android.util.Log;

import io.flutter.embedding.android.FlutterFragment;

import java.lang.reflect.Field;

public class FieldUtils {

    public static void getDeclaredFlutterViewField(FlutterFragment flutterFragment) {
        try {
            Field delegateField = FlutterFragment.class.getDeclaredField("delegate");
            delegateField.setAccessible(true);
            Object delegate = delegateField.get(flutterFragment);

            // The delegate's class is looked up by name, so a missing class or field throws here
            // and is only logged by the catch below.
            Class<?> FlutterActivityAndFragmentDelegateClass = Class.forName("io.flutter.embedding.android.FlutterActivityAndFragmentDelegate");// 获取私有类
            Field flutterViewField = FlutterActivityAndFragmentDelegateClass.getDeclaredField("flutterView");// 获取属性
            flutterViewField.setAccessible(true);
            flutterViewField.set(delegate, null);


            Field hostField = FlutterActivityAndFragmentDelegateClass.getDeclaredField("host");// 获取属性
            hostField.setAccessible(true);
            hostField.set(delegate, null);

        } catch (Throwable e) {
            Log.w("lxk", "getDeclaredDelegateField:flutterView--" + e);
        }
    }

    public static void getDeclaredDelegateField(FlutterFragment flutterFragment) {
        try {
            Field field = FlutterFragment.class.getDeclaredField("delegate");
            field.setAccessible(true);
            field.set(flutterFragment, null);
        } catch (Throwable e) {
            Log.w("lxk", "getDeclaredDelegateField:delegate---" + e);
        }
    }

}
