package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingServiceTest {
    @Test
    public void receivedMessageIsKeptOutOfTheTrayAndTokensArePosted() {
        ContextHolder.setApplicationContext(RuntimeEnvironment.getApplication());
        FlutterFirebaseMessagingService service = Robolectric.buildService(FlutterFirebaseMessagingService.class).create().get();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Hi");
        service.handleIntent(message);
        assertEquals("1", message.getStringExtra("gcm.n.noui"));
        Intent other = new Intent("other").putExtra("a", "b");
        service.handleIntent(other);
        assertNull(other.getStringExtra("gcm.n.noui"));

        service.onNewToken("token-1");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("token-1", FlutterFirebaseTokenLiveData.getInstance().getValue());
    }
}
