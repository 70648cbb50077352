/*
 * Stand-in for the XXPermissions library (no registry serves it): checks each permission, asks for
 * runtime ones through a headless fragment, opens the settings screen for special ones, and
 * reports the outcome to the callback once. A request made while another is open waits its turn.
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();
    private OnPermissionCallback callback;
    /** Requests waiting while another one is open, opened in turn. */
    private static final ArrayDeque<XXPermissions> waiting = new ArrayDeque<>();

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public static boolean isGranted(Context context, String permission) {
        switch (permission) {
            case Permission.MANAGE_EXTERNAL_STORAGE:
                // All-files access is the grant that its settings screen switches, not a runtime one.
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            case Permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
            case Permission.BIND_NOTIFICATION_LISTENER_SERVICE:
                return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
            default:
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void request(OnPermissionCallback callback) {
        this.callback = callback;
        if (activity.getSupportFragmentManager().findFragmentByTag("XXPermissions") != null) waiting.add(this);
        else open();
    }

    private void open() {
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        if (fragment.denied(activity).isEmpty()) {
            callback.onGranted(permissions, true);
            next();
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitNow();
    }

    /** Opens the next waiting request, once the current transaction is over. */
    private static void next() {
        XXPermissions request = waiting.poll();
        if (request != null) new Handler(Looper.getMainLooper()).post(request::open);
    }

    private static Intent settingsIntent(String permission, String packageName) {
        Uri uri = Uri.parse("package:" + packageName);
        switch (permission) {
            case Permission.MANAGE_EXTERNAL_STORAGE:
                return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            case Permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri);
            case Permission.BIND_NOTIFICATION_LISTENER_SERVICE:
                return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            default:
                return null;
        }
    }

    /** Asks once, then reports and removes itself. */
    public static final class RequestFragment extends Fragment {
        List<String> permissions;
        OnPermissionCallback callback;

        List<String> denied(Context context) {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(context, permission)) denied.add(permission);
            }
            return denied;
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            List<String> runtime = new ArrayList<>();
            for (String permission : denied(requireContext())) {
                Intent settings = settingsIntent(permission, requireContext().getPackageName());
                if (settings == null) {
                    runtime.add(permission);
                } else {
                    startActivityForResult(settings, 1);
                    return;
                }
            }
            requestPermissions(runtime.toArray(new String[0]), 2);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            finish();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            finish();
        }

        private void finish() {
            List<String> denied = denied(requireContext());
            if (denied.isEmpty()) {
                callback.onGranted(permissions, true);
            } else {
                callback.onDenied(denied, !shouldShowRequestPermissionRationale(denied.get(0)));
            }
            getParentFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
            next();
        }
    }
}
