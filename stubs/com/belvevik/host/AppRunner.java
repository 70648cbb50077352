/*
 * The start runner (not part of the app): boots the app in Robolectric as a device would, then
 * plays Dart's part from a script. Each script line is `channel method jsonArguments`; the answer
 * and every call, event or entrypoint run that native code sends to Dart are printed. A line
 * `gnss headerMeters [[t, lat, lon], ...]` feeds a track to the GNSS library instead (after printing its version),
 * `device allow|deny` answer the open permission dialog or settings screen,
 * `device install package[/activity] [action [mimeType|scheme]]` installs an app, `device put file
 * cache|files` copies a file into the app's folder, `device music file title... artist durationMs`
 * adds an audio file to the media store,
 * `device notify|remove pkg id {title, text, reply, person}` post or remove a notification,
 * `device sent` prints the last SMS and broadcast (a reply) that left the device,
 * `device player title` / `device track title` start a player's media session or change its track,
 * `callback handle name` registers a Dart callback, `clock seconds` lets time pass (alarms go off), and
 * `device link uri|push {extras}|token t|wechat extMsg` act as the device (a deep link, a push
 * message or token, WeChat's mini-program answer), `listen channel` subscribes to an event channel as Dart's stream does, `whatsapp scan phone
 * [addressBook]` is the phone scanning the shown WhatsApp QR code, and
 * `device pick file...` / `device cancel` answer the open image picker as the user would. Blank lines
 * and lines starting with # are skipped. After each line the activities the app started and the
 * new lines of its log files are printed.
 */
package com.belvevik.host;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.belvevik.app.notification_listener.NotificationsHandlerService;

import com.renvivel.app.MainActivity;
import com.renvivel.creekgnssalgorithm.CreekGnssAlgorithm;
import com.renvivel.creekgnssalgorithm.GnssLocation;
import com.renvivel.creekgnssalgorithm.GnssResult;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import go.ShadowWamobile;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseTokenLiveData;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppRunner {

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("app.script", args.length > 0 ? args[0] : "stubs/example.script");
        // The app runs outside exec:java's thread group, which keeps uncaught exceptions from the
        // default handler (the app's CrashHandler), as a device's does not.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Result[] result = {null};
        Thread app = new Thread(root, () -> result[0] = new JUnitCore().run(Session.class), "app");
        app.start();
        app.join();
        result[0].getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }

    /** An intent as the runner prints it: action, data, type, target, streams and a chooser's inner intent. */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(" data=").append(intent.getDataString());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) text.append(" component=").append(intent.getComponent().flattenToShortString());
        else if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
        if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) != null)
            text.append(" streams=").append(intent.getExtras().get(Intent.EXTRA_STREAM));
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (inner != null) text.append(" [").append(describe(inner)).append("]");
        return text.toString();
    }

    static final Map<File, Long> logRead = new HashMap<>();

    /** Prints what the app started and the new lines of its log files since the last script line. */
    static void showDevice(Activity activity) throws Exception {
        for (Intent started; (started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("activity <- " + describe(started));
        List<File> logs = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(activity.getDataDir().toPath())) {
            files.filter(path -> path.toString().endsWith(".log")).sorted().forEach(path -> logs.add(path.toFile()));
        }
        for (File log : logs) {
            long from = logRead.getOrDefault(log, 0L);
            if (log.length() <= from) continue;
            try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(log, "r")) {
                in.seek(from);
                byte[] added = new byte[(int) (log.length() - from)];
                in.readFully(added);
                logRead.put(log, log.length());
                String name = activity.getDataDir().toPath().relativize(log.toPath()).toString();
                for (String line : new String(added, java.nio.charset.StandardCharsets.UTF_8).split("\n"))
                    if (!line.isBlank()) System.out.println("log <- " + name + ": " + line);
            }
        }
    }

    static Object plain(Object json) {
        // {"uint8": "hex"} is a Dart Uint8List, which Flutter's codec hands over as byte[].
        if (json instanceof JSONObject && ((JSONObject) json).length() == 1 && ((JSONObject) json).opt("uint8") instanceof String)
            return java.util.HexFormat.of().parseHex(((JSONObject) json).optString("uint8"));
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).opt(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** `{name}` in a script line: the app's cache and files folders, and the id of the last message sent. */
    static final Map<String, String> vars = new HashMap<>();
    static NotificationsHandlerService listener;
    static DeviceMediaStore mediaStore;
    static int picked;

    static java.io.InputStream open(File file) {
        try {
            return new java.io.FileInputStream(file);
        } catch (java.io.FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
    static MediaController player;

    static MethodChannel.Result printer(String label, boolean[] answered) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { answered[0] = true; System.out.println(label + " -> " + result); }
            @Override public void error(String code, String message, Object details) { answered[0] = true; System.out.println(label + " -> error " + code + ": " + message); }
            @Override public void notImplemented() { answered[0] = true; System.out.println(label + " -> notImplemented"); }
        };
    }

    /** `device pick file...` hands files back as the open picker's result; `device cancel` closes it. Other device lines: see the top. */
    static void device(MainActivity activity, String[] words) throws Exception {
        if (words[0].equals("notify") || words[0].equals("remove")) {
            // An app posts (or removes) a notification: {"title", "text", "reply": true, "person": "tel:..."}.
            JSONObject spec = new JSONObject(words.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(words, 3, words.length)) : "{}");
            Notification.Builder builder = new Notification.Builder(activity, "chat").setSmallIcon(1)
                    .setContentTitle(spec.optString("title")).setContentText(spec.optString("text"))
                    .setContentIntent(PendingIntent.getBroadcast(activity, 1, new Intent("open").setPackage(words[1]), PendingIntent.FLAG_IMMUTABLE));
            if (spec.optBoolean("reply")) {
                PendingIntent reply = PendingIntent.getBroadcast(activity, 0, new Intent("reply").setPackage(words[1]), PendingIntent.FLAG_MUTABLE);
                builder.addAction(new Notification.Action.Builder(null, "Reply", reply).addRemoteInput(new RemoteInput.Builder("text").build()).build());
            }
            if (spec.has("person")) builder.addPerson(new Person.Builder().setName(spec.optString("title")).setUri(spec.getString("person")).build());
            StatusBarNotification sbn = new StatusBarNotification(words[1], words[1], Integer.parseInt(words[2]), null, 1000, 0,
                    builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
            ShadowDeviceServices.Running started = ShadowDeviceServices.running.get(new ComponentName(activity, NotificationsHandlerService.class));
            if (started != null) listener = (NotificationsHandlerService) started.controller.get();
            if (listener == null) listener = Robolectric.buildService(NotificationsHandlerService.class).create().get();
            if (words[0].equals("notify")) listener.onNotificationPosted(sbn); else listener.onNotificationRemoved(sbn);
            System.out.println("device " + words[0] + " -> key " + sbn.getKey());
            return;
        }
        if (words[0].equals("sent")) {
            // What left the device: the last SMS and the last broadcast (a reply with its typed text).
            org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(android.telephony.SmsManager
                    .getSmsManagerForSubscriptionId(android.telephony.SubscriptionManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
            System.out.println("device sent -> sms " + (sms == null ? "none" : sms.getDestinationAddress() + " \"" + sms.getText() + "\""));
            List<Intent> broadcasts = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
            Intent last = broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
            Bundle typed = last == null ? null : RemoteInput.getResultsFromIntent(last);
            System.out.println("device sent -> broadcast " + (last == null ? "none" : last.getAction() + (typed == null ? "" : " " + typed.getCharSequence("text"))));
            return;
        }
        if (words[0].equals("player") || words[0].equals("track")) {
            // A player app's media session (player) and its change to another track (track).
            String title = String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length));
            MediaMetadata track = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Runner Band").build();
            if (words[0].equals("player")) {
                MediaSession session = new MediaSession(activity, "player");
                session.setCallback(new MediaSession.Callback() {
                    @Override public void onPlay() { System.out.println("player <- play"); }
                    @Override public void onPause() { System.out.println("player <- pause"); }
                    @Override public void onSkipToNext() { System.out.println("player <- next"); }
                    @Override public void onSkipToPrevious() { System.out.println("player <- previous"); }
                });
                ShadowTransportControls.route(session);
                player = session.getController();
                Shadows.shadowOf(player).setMetadata(track);
                Shadows.shadowOf(activity.getSystemService(MediaSessionManager.class)).addController(player);
            } else {
                Shadows.shadowOf(player).setMetadata(track);
                Shadows.shadowOf(player).executeOnMetadataChanged(track);
            }
            return;
        }
        if (words[0].equals("link")) {
            // A link opened elsewhere starts the activity whose intent filter takes it.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).setPackage(activity.getPackageName());
            ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
            System.out.println("device link -> " + (target == null ? "no activity" : target.activityInfo.name));
            if (target != null) Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view).create();
            return;
        }
        if (words[0].equals("push") || words[0].equals("token")) {
            // The push service's device side: a received message intent, or a new registration token.
            FlutterFirebaseMessagingService service = Robolectric.buildService(FlutterFirebaseMessagingService.class).create().get();
            if (words[0].equals("token")) {
                service.onNewToken(words[1]);
                ShadowLooper.idleMainLooper();
                System.out.println("device token -> posted " + FlutterFirebaseTokenLiveData.getInstance().getValue());
                return;
            }
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
            JSONObject extras = new JSONObject(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) { String key = keys.next(); message.putExtra(key, extras.getString(key)); }
            service.handleIntent(message);
            System.out.println("device push -> gcm.n.noui=" + message.getStringExtra("gcm.n.noui"));
            return;
        }
        if (words[0].equals("wechat")) {
            // WeChat answering a mini-program launch through the app's entry activity.
            WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
            resp.extMsg = words[1];
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            Intent response = new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                    .putExtra("_wxapi_command_type", resp.getType()).putExtra("_mmessage_content", "weixin://sendresp")
                    .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                    .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://sendresp", 1, "com.tencent.mm"));
            Robolectric.buildActivity(Class.forName(activity.getPackageName() + ".wxapi.WXEntryActivity").asSubclass(Activity.class), response).create();
            return;
        }
        if (words[0].equals("install")) {
            // An app is installed: `package[/activity] [action [mimeType|scheme]]`, launchable, and
            // handling that intent when one is given.
            String[] name = words[1].split("/", 2);
            org.robolectric.shadows.ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
            PackageInfo info = new PackageInfo();
            info.packageName = name[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name[0];
            packages.installPackage(info);
            ComponentName component = new ComponentName(name[0], name.length > 1 ? name[1] : name[0] + ".MainActivity");
            packages.addActivityIfNotPresent(component);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, launcher);
            if (words.length > 2) {
                IntentFilter handles = new IntentFilter(words[2]);
                handles.addCategory(Intent.CATEGORY_DEFAULT);
                if (words.length > 3 && words[3].contains("/")) handles.addDataType(words[3]);
                else if (words.length > 3) handles.addDataScheme(words[3]);
                packages.addIntentFilterForActivity(component, handles);
            }
            System.out.println("device install -> " + component.flattenToShortString());
            return;
        }
        if (words[0].equals("put")) {
            // A file is placed in the app's cache or files folder: `put file cache|files`.
            File folder = words[2].equals("cache") ? activity.getCacheDir() : activity.getFilesDir();
            File copy = new File(folder, new File(words[1]).getName());
            Files.copy(Paths.get(words[1]), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("device put -> " + copy);
            return;
        }
        if (words[0].equals("music")) {
            // An audio file enters the media store with its tags: `music file title... artist durationMs`.
            File file = new File(words[1]).getAbsoluteFile();
            String title = String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length - 2));
            if (mediaStore == null) mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("title", title);
            row.put("artist", words[words.length - 2]);
            row.put("album", "");
            row.put("duration", Long.parseLong(words[words.length - 1]));
            row.put("_data", file.getPath());
            row.put("_size", file.length());
            row.put("is_music", 1);
            row.put("_display_name", file.getName());
            row.put("mime_type", java.net.URLConnection.guessContentTypeFromName(file.getName()));
            Uri uri = activity.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> open(file));
            for (org.robolectric.shadows.util.DataSource source : new org.robolectric.shadows.util.DataSource[]{
                    org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()), org.robolectric.shadows.util.DataSource.toDataSource(activity, uri)}) {
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, words[words.length - 2]);
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, words[words.length - 1]);
            }
            System.out.println("device music -> " + uri);
            return;
        }
        ShadowActivity shadow = Shadows.shadowOf(activity);
        if (words[0].equals("allow") || words[0].equals("deny")) {
            boolean allow = words[0].equals("allow");
            ShadowActivity.IntentForResult screen = shadow.peekNextStartedActivityForResult();
            if (screen != null && String.valueOf(screen.intent.getAction()).startsWith("android.settings.")) {
                // A settings screen: the user switches on (allow) what it is for, and comes back.
                shadow.getNextStartedActivityForResult();
                String action = screen.intent.getAction();
                if (allow && action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
                    Shadows.shadowOf(activity.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
                else if (allow && action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION))
                    Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                else if (allow) Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(activity, NotificationsHandlerService.class).flattenToString());
                shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
                return;
            }
            // Else the open runtime permission dialog.
            androidx.fragment.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("XXPermissions");
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (dialog == null || request == null) { System.out.println("device: no permission dialog is open"); return; }
            if (allow) Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? 0 : -1);
            dialog.onRequestPermissionsResult(2, request.requestedPermissions, results);
            return;
        }
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null) {
            System.out.println("device: no picker is open");
            return;
        }
        if (words[0].equals("cancel")) {
            shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // The picker hands back content uris, whose streams are the files' bytes.
        List<Uri> uris = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            File file = new File(words[i]);
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (++picked));
            if (file.exists()) Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> open(file));
            uris.add(uri);
        }
        Intent data = new Intent().setData(uris.get(0));
        if (words.length > 2) {
            ClipData clip = ClipData.newRawUri("picked", uris.get(0));
            for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
            data.setClipData(clip);
        }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** `gnss headerMeters [[utcSeconds, latitudeMicroDeg, longitudeMicroDeg], ...]`: feeds the track and prints each result. */
    static void gnss(float headerMeters, JSONArray track) throws Exception {
        CreekGnssAlgorithm gnss = new CreekGnssAlgorithm();
        gnss.init(headerMeters);
        com.renvivel.creekgnssalgorithm.GnssVersion version = gnss.getVersion();
        System.out.println("gnss version -> " + version.mainVersion + "." + version.subVersion);
        for (int i = 0; i < track.length(); i++) {
            JSONArray p = track.getJSONArray(i);
            GnssResult r = gnss.process(new GnssLocation(p.getInt(0), 1, p.getInt(1), p.getInt(2), 0, 0, 1.2f, 3f, 0f, 0f), 1);
            System.out.println("gnss " + p + " -> lat " + r.latitude + " lon " + r.longitude + " distanceCm " + r.distanceCm
                    + " speedKmh " + r.speedKmh + " saveFlag " + r.saveFlag);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @org.robolectric.annotation.Config(shadows = ShadowDeviceServices.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            DartExecutor.setDartSide(new DartExecutor.DartSide() {
                @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                    System.out.println("dart <- " + channel + " " + method + " " + arguments);
                    if (reply != null) reply.success(null);
                }
                @Override public void onEvent(String channel, Object event, boolean end, String code, String message) {
                    System.out.println("dart <- event " + channel + " " + (code != null ? code + ": " + message : event));
                    if (event instanceof String && ((String) event).contains("\"messageSent\""))
                        vars.put("messageId", ((String) event).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"));
                }
                @Override public void onRun(String entrypoint, String library) {
                    System.out.println("dart <- run " + entrypoint + " " + library);
                }
            });
            ShadowAlarmManager.setAutoSchedule(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            vars.put("cache", activity.getCacheDir().getPath());
            vars.put("files", activity.getFilesDir().getPath());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("app.script")))) {
                line = line.trim();
                for (Map.Entry<String, String> named : vars.entrySet()) line = line.replace("{" + named.getKey() + "}", named.getValue());
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("device")) {
                    device(activity, line.substring(6).trim().split("\\s+"));
                    ShadowLooper.idleMainLooper();
                    showDevice(activity);
                    continue;
                }
                if (parts[0].equals("callback")) {
                    // Dart's PluginUtilities hands out a handle for a top-level function.
                    FlutterCallbackInformation.register(Long.parseLong(parts[1]), parts[2], "package:app/main.dart");
                    continue;
                }
                if (parts[0].equals("clock")) {
                    // Time passes, a second at a time: due alarms go off and due jobs run.
                    for (long second = Long.parseLong(parts[1]); second > 0; second--) {
                        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                        ShadowDeviceServices.runDueJobs();
                    }
                    ShadowLooper.idleMainLooper();
                    continue;
                }
                if (parts[0].equals("listen")) {
                    System.out.println("listen " + parts[1] + " -> " + DartExecutor.forChannel(parts[1]).listen(parts[1], null, false));
                    ShadowLooper.idleMainLooper();
                    continue;
                }
                if (parts[0].equals("whatsapp")) {
                    String[] words = line.split("\\s+");
                    ShadowWamobile.scan(words[2], words.length > 3 ? new File(words[3]) : null);
                    ShadowLooper.idleMainLooper();
                    continue;
                }
                if (parts[0].equals("gnss")) {
                    gnss(Float.parseFloat(parts[1]), new JSONArray(parts[2]));
                    continue;
                }
                Object args = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
                DartExecutor executor = DartExecutor.forChannel(parts[0]);
                boolean[] answered = {executor == null};
                String label = parts[0] + " " + parts[1];
                if (executor == null) System.out.println(label + " -> no handler");
                else executor.callNative(parts[0], parts[1], args, printer(label, answered));
                // Some plugins answer from a worker thread through the main looper: wait for the
                // answer and for that worker to go idle, as Dart's next call would.
                for (int i = 0; i < 500; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread worker = null;
                    for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("whatsapp-go")) worker = thread;
                    if (answered[0] && (worker == null || worker.getState() == Thread.State.WAITING)) break;
                    Thread.sleep(5);
                }
                ShadowLooper.idleMainLooper();
                ShadowDeviceServices.runDueJobs();
                ShadowLooper.idleMainLooper();
                showDevice(activity);
            }
            // What the app's own threads still do (a crash record, say) shows at the end.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            showDevice(activity);
        }
    }
}
