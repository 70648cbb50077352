package com.obvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.belvevik.app.notification_listener.NotificationsHandlerService;
import com.renvivel.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Notifications posted on the device reach Dart; Dart acts on them and schedules alarms. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {
    private final List<Object[]> toDart = new ArrayList<>();
    private Context context;
    private NotificationsHandlerService service;
    private MainActivity activity;

    @Before
    public void start() {
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                toDart.add(new Object[]{method, arguments});
                reply.success(null);
            }
            @Override public void onEvent(String channel, Object event, boolean end, String code, String message) { }
            @Override public void onRun(String entrypoint, String library) { toDart.add(new Object[]{"run", entrypoint}); }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NotificationsHandlerService.class).create().get();
    }

    @After
    public void stop() {
        DartExecutor.setDartSide(null);
    }

    private String call(String method, Object arguments) {
        final String[] answer = {null};
        DartExecutor.forChannel("notification_listener/method").callNative("notification_listener/method", method, arguments,
                new MethodChannel.Result() {
                    @Override public void success(Object result) { answer[0] = String.valueOf(result); }
                    @Override public void error(String code, String message, Object details) { answer[0] = "error:" + code; }
                    @Override public void notImplemented() { answer[0] = "notImplemented"; }
                });
        return answer[0];
    }

    /** The codec hands Dart lists over as ArrayList. */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private StatusBarNotification post(String pkg, int id, Notification notification) {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        service.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    private Notification.Builder chat(String title, String text) {
        return new Notification.Builder(context, "chat").setContentTitle(title).setContentText(text).setSmallIcon(1);
    }

    @Test
    public void postedNotificationReachesDartAndRepliesGoBack() {
        assertEquals("true", call("plugin.registerEventHandle", 7));
        Intent replyTarget = new Intent("reply");
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, 0, replyTarget, PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build();
        StatusBarNotification sbn = post("com.example.chat", 1, chat("Ann", "Lunch at noon?").addAction(reply)
                .setContentIntent(PendingIntent.getBroadcast(context, 1, new Intent("open"), PendingIntent.FLAG_IMMUTABLE)).build());

        Object[] event = toDart.get(toDart.size() - 1);
        assertEquals("sink_event", event[0]);
        List<?> payload = (List<?>) event[1];
        assertEquals(7L, payload.get(0));
        Map<?, ?> data = (Map<?, ?>) payload.get(1);
        assertEquals("Ann", data.get("title"));
        assertEquals("Lunch at noon?", data.get("text"));

        assertEquals("true", call("service.send_input_uid", list(sbn.getKey(), "Yes")));
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("Yes", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
        assertEquals("false", call("service.send_input_uid", list("unknown-key", "Yes")));

        assertEquals("true", call("service.tap", list(sbn.getKey())));
        assertEquals("true", call("service.tap_action", list(sbn.getKey(), 0)));
        List<Intent> fired = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("open", fired.get(1).getAction());
        assertEquals("reply", fired.get(2).getAction());

        service.onNotificationRemoved(sbn);
        assertEquals("a removed notification takes no reply", "false", call("service.send_input_uid", list(sbn.getKey(), "Yes")));
    }

    @Test
    public void quickReplyActionAndSmsFallback() {
        // Only a mark-as-read button on the phone; the reply sits in the wearable actions.
        PendingIntent wearReply = PendingIntent.getBroadcast(context, 2, new Intent("wear-reply"), PendingIntent.FLAG_MUTABLE);
        Notification.Action markRead = new Notification.Action.Builder(null, "Mark read",
                PendingIntent.getBroadcast(context, 3, new Intent("read"), PendingIntent.FLAG_IMMUTABLE))
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).build();
        Notification.Action wear = new Notification.Action.Builder(null, "Reply", wearReply)
                .addRemoteInput(new RemoteInput.Builder("wear_text").build()).build();
        StatusBarNotification chat = post("com.example.chat", 4, chat("Ben", "Call me").addAction(markRead)
                .extend(new Notification.WearableExtender().addAction(wear)).build());
        assertEquals("true", call("service.send_input_uid", list(chat.getKey(), "Later")));
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("wear-reply", sent.getAction());
        assertEquals("Later", RemoteInput.getResultsFromIntent(sent).getCharSequence("wear_text").toString());
        assertEquals("nothing to open", "false", call("service.tap", list(chat.getKey())));
        // A plain button without inputs is passed over for the wearable reply too.
        Notification.Action open = new Notification.Action.Builder(null, "Open",
                PendingIntent.getBroadcast(context, 9, new Intent("open"), PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification plain = post("com.example.chat", 9, chat("Cy", "Hi").addAction(open)
                .extend(new Notification.WearableExtender().addAction(wear)).build());
        assertEquals("true", call("service.send_input_uid", list(plain.getKey(), "Hey")));

        // SMS with no reply button: sent directly to the sender's number, from a tel: person or the title.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);
        org.robolectric.shadows.ShadowSmsManager sms = Shadows.shadowOf(
                android.telephony.SmsManager.getSmsManagerForSubscriptionId(android.telephony.SubscriptionManager.getDefaultSmsSubscriptionId()));
        StatusBarNotification byTitle = post("com.android.mms", 5, chat("+49 170 5550101", "Are you there?").build());
        assertEquals("true", call("service.send_input_uid", list(byTitle.getKey(), "Yes")));
        assertEquals("no actions to tap", "false", call("service.tap_action", list(byTitle.getKey(), 0)));
        assertEquals("+49 170 5550101", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes", sms.getLastSentTextMessageParams().getText());
        StatusBarNotification byPerson = post("com.android.mms", 6, chat("Mom", "Dinner?")
                .addPerson(new android.app.Person.Builder().setName("Mom").setUri("tel:+4915112345678").build()).build());
        assertEquals("true", call("service.send_input_uid", list(byPerson.getKey(), "Soon")));
        assertEquals("+4915112345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        // Only a name on the notification: the sender is found in the SMS inbox by the message text.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("address", "+4930123456");
        row.put("body", "Parcel for you, reply YES");
        row.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(android.provider.Telephony.Sms.Inbox.CONTENT_URI, row);
        StatusBarNotification byInbox = post("com.android.mms", 8, chat("DHL", "Parcel for you, reply YES").build());
        assertEquals("true", call("service.send_input_uid", list(byInbox.getKey(), "YES")));
        assertEquals("+4930123456", sms.getLastSentTextMessageParams().getDestinationAddress());
        sms.clearLastSentTextMessageParams();
        StatusBarNotification noNumber = post("com.android.mms", 7, chat("Bank", "Your code").build());
        assertEquals("false", call("service.send_input_uid", list(noNumber.getKey(), "Thanks")));
        assertEquals(null, sms.getLastSentTextMessageParams());
    }

    /** The device's SMS inbox. */
    public static class SmsInbox extends android.content.ContentProvider {
        private android.database.sqlite.SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER)");
            return true;
        }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("inbox", projection, selection, args, null, null, sort);
        }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { db.insert("inbox", null, values); return uri; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void permissionSettingsAnswerOnReturnAndServiceControl() {
        assertEquals("not permitted yet", "false", call("plugin.startService", null));
        assertEquals(null, call("plugin.openPermissionSettings", null));
        org.robolectric.shadows.ShadowActivity screen = Shadows.shadowOf(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        // The user enables the listener and comes back.
        android.content.ComponentName listener = new android.content.ComponentName(context, NotificationsHandlerService.class);
        android.provider.Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        String[] answer = {null};
        DartExecutor.forChannel("notification_listener/method").callNative("notification_listener/method", "plugin.openPermissionSettings", null,
                new MethodChannel.Result() {
                    @Override public void success(Object result) { answer[0] = String.valueOf(result); }
                    @Override public void error(String code, String message, Object details) { }
                    @Override public void notImplemented() { }
                });
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("true", answer[0]);

        assertEquals("true", call("plugin.startService", null));
        assertEquals(NotificationsHandlerService.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("true", call("plugin.stopService", null));
    }

    @Test
    public void ownForegroundAndOngoingNotificationsAreNotSent() {
        int before = toDart.size();
        post("com.example.chat", 2, chat("Sync", "running").setOngoing(true).build());
        Notification foreground = chat("Service", "running").build();
        foreground.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        post("com.example.other", 3, foreground);
        assertEquals(before, toDart.size());
        // An SMS with no text, and the same SMS posted twice, reach Dart once at most.
        post("com.android.mms", 4, chat("+49 170 5550101", "").build());
        assertEquals(before, toDart.size());
        post("com.android.mms", 5, chat("+49 170 5550101", "Hello").build());
        post("com.android.mms", 6, chat("+49 170 5550101", "Hello").build());
        assertEquals(before + 1, toDart.size());
    }

    @Test
    public void alarmsAreScheduledFromDartListsAndCancelled() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long at = System.currentTimeMillis() + 60_000;
        assertEquals("true", call("Alarm.oneShotAt", list(4, false, false, true, true, at, false, 9, null)));
        assertEquals(at, Shadows.shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals("true", call("Alarm.periodic", list(5, false, true, true, at, 60_000, false, 9, null)));
        assertEquals(60_000, Shadows.shadowOf(alarms).getNextScheduledAlarm().interval);
        assertEquals("true", call("Alarm.cancel", list(4)));
        assertEquals("true", call("Alarm.cancel", list(5)));
        assertTrue(Shadows.shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("unreadable request: answered, nothing set", "true", call("Alarm.oneShotAt", list("soon")));
        assertTrue(Shadows.shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("false", call("Alarm.cancel", null));

        // When its time comes, an alarm runs its Dart callback.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        io.flutter.view.FlutterCallbackInformation.register(9, "onAlarm", "package:app/alarms.dart");
        long soon = org.robolectric.shadows.ShadowSystem.currentTimeMillis() + 60_000;
        assertEquals("true", call("Alarm.oneShotAt", list(6, false, false, true, true, soon, false, 9, null)));
        ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
        int before = toDart.size();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("onAlarm", toDart.get(before)[1]);
    }

    @Test
    public void alarmRunsWhileTheBackgroundEngineRunsMain() throws Exception {
        // Started in the background with a bound watch, the app runs main on the cached engine.
        java.lang.reflect.Method init = com.obvero.handle.NotificationHandle.class.getDeclaredMethod("initFlutterEngine", Context.class);
        init.setAccessible(true);
        init.invoke(com.obvero.handle.NotificationHandle.Companion.getInstance(context), context);
        io.flutter.embedding.engine.FlutterEngineCache cache = io.flutter.embedding.engine.FlutterEngineCache.getInstance();
        try {
            assertTrue(cache.get("flutter_engine_main").getDartExecutor().isExecutingDart());
            org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
            io.flutter.view.FlutterCallbackInformation.register(9, "onAlarm", "package:app/alarms.dart");
            long soon = org.robolectric.shadows.ShadowSystem.currentTimeMillis() + 60_000;
            assertEquals("true", call("Alarm.oneShotAt", list(6, false, false, true, true, soon, false, 9, null)));
            ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("onAlarm", toDart.get(toDart.size() - 1)[1]);
        } finally {
            cache.remove("flutter_engine_main");
        }
    }

    private static android.media.MediaMetadata track(String title) {
        return new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, "Band").build();
    }

    @Test
    public void mediaSessionIsControlledAndVolumeRoundTrips() {
        android.content.ComponentName listener = new android.content.ComponentName(context, NotificationsHandlerService.class);
        android.provider.Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        assertEquals("true", call("plugin.hasPermission", null));
        // A player app's session, playing the first of two tracks.
        android.media.session.MediaSession session = new android.media.session.MediaSession(context, "player");
        List<String> commands = new ArrayList<>();
        session.setCallback(new android.media.session.MediaSession.Callback() {
            @Override public void onPlay() { commands.add("play"); }
            @Override public void onPause() { commands.add("pause"); }
            @Override public void onSkipToNext() { commands.add("next"); }
            @Override public void onSkipToPrevious() { commands.add("previous"); }
        });
        com.belvevik.host.ShadowTransportControls.route(session);
        android.media.session.MediaController controller = session.getController();
        Shadows.shadowOf(controller).setMetadata(track("Song A"));
        android.media.session.MediaSessionManager sessions = context.getSystemService(android.media.session.MediaSessionManager.class);
        Shadows.shadowOf(sessions).addController(controller);

        assertEquals("true", call("service.isRemoteControllerToNull", null));
        assertEquals("true", call("service.registerRemoteController", null));
        assertEquals("false", call("service.isRemoteControllerToNull", null));
        for (String method : new String[]{"plugin.startPlayMusic", "plugin.pauseMusic", "plugin.nextMusic", "plugin.previousSong"}) call(method, null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("play", "pause", "next", "previous"), commands);
        String info = call("service.getMusicInfo", null);
        assertTrue(info, info.contains("\"title\":\"Song A\"") && info.contains("\"artist\":\"Band\""));
        Shadows.shadowOf(controller).setMetadata(track("Song B"));
        Shadows.shadowOf(controller).executeOnMetadataChanged(track("Song B"));
        ShadowLooper.idleMainLooper();
        Object[] last = toDart.get(toDart.size() - 1);
        assertEquals("music_event", last[0]);
        assertTrue(String.valueOf(last[1]), String.valueOf(last[1]).contains("title=Song B"));

        int max = Integer.parseInt(call("service.getMaxVolume", null));
        assertEquals("true", call("plugin.setVolume", 0.5));
        assertEquals(String.valueOf(Math.round(max * 0.5)), call("service.getVolume", null));
        call("service.setLowVolume", null);
        assertEquals(String.valueOf(Math.round(max * 0.5) - 1), call("service.getVolume", null));
    }

    @Test
    public void keepAliveStartsLocalServiceAndSchedulesTheJob() {
        assertEquals("true", call("plugin.internalStartJobHandlerService", null));
        android.app.job.JobScheduler jobs = context.getSystemService(android.app.job.JobScheduler.class);
        assertEquals(1, jobs.getAllPendingJobs().size());
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renvivel.app.notification_listener.keeplive.service.LocalService", started.getComponent().getClassName());
        // The keep-alive service runs in the foreground with its notification and binds the :remote service.
        org.robolectric.android.controller.ServiceController<com.renvivel.app.notification_listener.keeplive.service.LocalService> local =
                Robolectric.buildService(com.renvivel.app.notification_listener.keeplive.service.LocalService.class, started).create().startCommand(0, 1);
        assertTrue(Shadows.shadowOf(local.get()).isLastForegroundNotificationAttached());
        assertEquals("com.renvivel.app.notification_listener.keeplive.service.RemoteService",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
