/*
 * Stand-in for the device's media session service (Robolectric connects no controller to its
 * session): a Robolectric shadow of MediaController.TransportControls, registered in
 * robolectric.properties, that hands play, pause, next and previous to the session registered
 * with route(), through that session's own callback binder as the service does.
 */
package com.belvevik.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    @RealObject private MediaController.TransportControls real;

    /** A player app's session, now reachable through controllers of its token. */
    public static void route(MediaSession session) {
        sessions.put(session.getSessionToken(), session);
    }

    private void send(String command) {
        MediaController controller = ReflectionHelpers.getField(real, "this$0");
        MediaSession session = sessions.get(controller.getSessionToken());
        if (session == null) return;
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        try {
            Method method = callbacks.getClass().getMethod(command, String.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(callbacks, controller.getPackageName(), Process.myPid(), Process.myUid());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void play() {
        send("onPlay");
    }

    @Implementation
    protected void pause() {
        send("onPause");
    }

    @Implementation
    protected void skipToNext() {
        send("onNext");
    }

    @Implementation
    protected void skipToPrevious() {
        send("onPrevious");
    }
}
