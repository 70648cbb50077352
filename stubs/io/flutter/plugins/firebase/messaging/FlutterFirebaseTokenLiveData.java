/*
 * Stand-in for the Flutter firebase_messaging plugin's token holder (no Maven registry serves it):
 * keeps the newest registration token for its observers.
 */
package io.flutter.plugins.firebase.messaging;

import androidx.lifecycle.LiveData;

public class FlutterFirebaseTokenLiveData extends LiveData<String> {
    private static FlutterFirebaseTokenLiveData instance;

    public static synchronized FlutterFirebaseTokenLiveData getInstance() {
        if (instance == null) instance = new FlutterFirebaseTokenLiveData();
        return instance;
    }

    public void postToken(String token) {
        postValue(token);
    }
}
