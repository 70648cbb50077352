/* Stand-in for the Flutter firebase_messaging plugin's ContextHolder (no Maven registry serves it). */
package io.flutter.plugins.firebase.messaging;

import android.content.Context;

public class ContextHolder {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
