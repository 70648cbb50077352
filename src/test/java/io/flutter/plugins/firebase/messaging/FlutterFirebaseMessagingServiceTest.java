package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingServiceTest {
    @Test
    public void receivedMessageIsKeptOutOfTheTrayAndTokensArePosted() throws Exception {
        FlutterFirebaseMessagingService service = Robolectric.buildService(FlutterFirebaseMessagingService.class).create().get();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Hi");
        service.handleIntent(message);
        assertEquals("1", message.getStringExtra("gcm.n.noui"));
        // The app's start set ContextHolder, so the logger writes the line to the app's log files.
        File logs = new File(RuntimeEnvironment.getApplication().getDataDir(), "app_flutter/creek/Android_Log");
        String logged = "";
        for (int i = 0; i < 100 && !logged.contains("gcm.n.noui=1 messageId=m1"); i++) {
            Thread.sleep(50);
            File[] files = logs.listFiles();
            if (files != null && files.length > 0) logged = new String(Files.readAllBytes(files[0].toPath()));
        }
        assertTrue(logged, logged.contains("gcm.n.noui=1 messageId=m1"));
        Intent other = new Intent("other").putExtra("a", "b");
        service.handleIntent(other);
        assertNull(other.getStringExtra("gcm.n.noui"));

        service.onNewToken("token-1");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("token-1", FlutterFirebaseTokenLiveData.getInstance().getValue());
    }
}
