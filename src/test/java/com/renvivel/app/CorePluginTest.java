package com.renvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The core_plugin channel of the started app. */
@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots for the process; every test here has new data folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String[] ask(String method, Object arguments) {
        String[] answer = {null};
        DartExecutor.forChannel("core_plugin").callNative("core_plugin", method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = "ok:" + result; }
            @Override public void error(String code, String message, Object details) { answer[0] = "error:" + code; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer;
    }

    private static String answer(String[] answer) throws Exception {
        // Music answers come from a coroutine that reads on the IO dispatcher.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    private static String call(String method, Object arguments) throws Exception {
        return answer(ask(method, arguments));
    }

    /** The user denies the open runtime permission request. */
    private String denied(String[] asked, String permission) throws Exception {
        activity.getSupportFragmentManager().findFragmentByTag("XXPermissions")
                .onRequestPermissionsResult(2, new String[]{permission}, new int[]{-1});
        return answer(asked);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(String packageName, Intent handles) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handles, resolve);
    }

    @Test
    public void appsMarketsAndInstaller() throws Exception {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        assertEquals("ok:[]", call("getInstallMarkets", null));
        install("com.android.vending", market);
        assertEquals("ok:[com.android.vending]", call("getInstallMarkets", null));
        assertEquals("ok:true", call("toMarket", null));
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        // An app that isn't installed is looked up in the store instead.
        install("com.android.vending", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=no.such.app")));
        call("toThirdApp", Map.of("packageName", "no.such.app"));
        assertEquals("market://details?id=no.such.app", started().getDataString());

        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        assertEquals("no installer", "ok:false", call("installApkFromCache", Map.of("filePath", apk.getPath())));
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
                androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
        install("com.android.packageinstaller", install);
        assertEquals("ok:true", call("installApkFromCache", Map.of("filePath", apk.getPath())));
        assertEquals(install.getData(), started().getData());
        assertEquals("outside the provider's paths", "ok:false", call("installApkFromCache", Map.of("filePath", "/proc/version")));
        assertEquals("ok:false", call("installApkFromCache", new HashMap<>()));
    }

    @Test
    public void batteryTaskAndCrashControls() throws Exception {
        assertEquals("ok:false", call("isIgnoringBatteryOptimizations", null));
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("ok:true", call("isIgnoringBatteryOptimizations", null));
        assertEquals("no settings screen", "ok:false", call("openBatteryIgnoreSettings", null));
        install("com.android.settings", new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        assertEquals("ok:true", call("openBatteryIgnoreSettings", null));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());

        assertEquals("ok:true", call("moveTaskBack", null));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        call("testCrash", null);
        File logs = new File(app.getDataDir(), "app_flutter/creek/Android_Log");
        String logged = "";
        for (int i = 0; i < 100 && !logged.contains("ArrayIndexOutOfBoundsException"); i++) {
            Thread.sleep(20);
            File[] files = logs.listFiles();
            if (files != null) for (File file : files) logged += new String(Files.readAllBytes(file.toPath()));
        }
        assertTrue(logged.contains("CrashHandler uncaught exception"));
    }

    @Test
    public void deviceNameSimPathsAndVendorScreens() throws Exception {
        assertEquals("ok:null", call("getDeviceName", null));
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Pixel of Anna");
        assertEquals("ok:Pixel of Anna", call("getDeviceName", null));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("ok:false", call("hasSimCard", null));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46001");
        assertEquals("ok:true", call("hasSimCard", null));
        assertEquals("ok:true", call("isChinaSim", null));
        shadowOf(telephony).setSimOperator("26201");
        assertEquals("ok:false", call("isChinaSim", null));

        assertTrue(call("getMusicPath", null).endsWith("/Music"));
        assertEquals("ok:true", call("selfStartingSetting", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vivo);
        assertEquals("ok:true", call("openVivoSubSettings", null));
        assertEquals(vivo, started().getComponent());
        assertEquals("notImplemented", call("noSuchMethod", null));
    }

    @Test
    public void allFilesAccessIsAnsweredFromItsScreenAndLaterRequestsWait() throws Exception {
        assertEquals("ok:false", call("hasManageExternalStoragePermission", null));
        for (boolean allow : new boolean[]{false, true}) {
            String[] asked = ask("requestManageExternalStoragePermission", null);
            String[] sms = ask("requestSendSMSPermission", null);
            org.robolectric.shadows.ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
            if (allow) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            shadowOf(activity).receiveResult(screen.intent, android.app.Activity.RESULT_CANCELED, null);
            assertEquals("ok:" + allow, answer(asked));
            // The SMS request waited for the screen and is now asked on its own.
            ShadowLooper.idleMainLooper();
            assertEquals(null, sms[0]);
            assertEquals("ok:false", denied(sms, Manifest.permission.SEND_SMS));
        }
        assertEquals("ok:true", call("hasManageExternalStoragePermission", null));
    }

    @Test
    public void musicFilesFromTheMediaStore() throws Exception {
        Robolectric.setupContentProvider(com.belvevik.host.DeviceMediaStore.class, "media");
        File folder = new File(app.getExternalFilesDir(null), "Music");
        folder.mkdirs();
        for (String name : new String[]{"b-song.mp3", "a-song.mp3"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            ContentValues row = new ContentValues();
            row.put("title", name.substring(0, 6));
            row.put("artist", "Anna");
            row.put("album", "Demo");
            row.put("duration", 1000);
            row.put("_data", file.getPath());
            row.put("_size", 3);
            row.put("is_music", 1);
            row.put("_display_name", name);
            row.put("mime_type", "audio/mpeg");
            app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }

        assertEquals("ok:null", denied(ask("getAllMusicFiles", null), Manifest.permission.READ_MEDIA_AUDIO));
        String status = denied(ask("getAllMusicFilesWithStatus", null), Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(status, status.contains("permissionDenied=true") && status.contains("files=[]"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        String files = call("getAllMusicFiles", null);
        assertTrue(files, files.indexOf("a-song") > 0 && files.indexOf("a-song") < files.indexOf("b-song"));
        assertEquals(files, call("getSystemMusicListFiles", null));
        assertTrue(call("getAllMusicFilesWithStatus", null).contains("permissionDenied=false"));

        String stored = new File(folder, "a-song.mp3").getPath();
        assertEquals("ok:" + stored, call("resolveLocalMusicPath", Map.of("filePath", stored)));
        assertEquals("found by name", "ok:" + stored, call("resolveLocalMusicPath", Map.of("filePath", "/gone/a-song.mp3", "mimeType", "audio/mpeg")));
        assertEquals("ok:null", call("resolveLocalMusicPath", Map.of("filePath", "/gone/c-song.mp3")));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(stored), MediaMetadataRetriever.METADATA_KEY_TITLE, "A song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(stored), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        String metadata = call("getMetadata", Map.of("filePath", stored));
        assertTrue(metadata, metadata.contains("title=A song") && metadata.contains("duration=1000"));
        assertEquals("no file, no tags", "ok:null", call("getMetadata", Map.of()));
    }

    @Test
    public void shareUsesTheVendorScreenWhenPresent() throws Exception {
        File one = new File(app.getCacheDir(), "one.txt");
        File two = new File(app.getCacheDir(), "two.txt");
        Files.write(one.toPath(), new byte[]{1});
        Files.write(two.toPath(), new byte[]{2});
        Map<String, Object> both = Map.of("paths", Arrays.asList(one.getPath(), two.getPath()), "mimeTypes", List.of("text/plain", "text/plain"), "text", "see");
        assertEquals("ok:false", call("huaweiShareIsAvailable", null));
        assertEquals("ok:true", call("huaweiShareFiles", both));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());

        install("com.huawei.android.instantshare", new Intent(Intent.ACTION_SEND).setType("*/*"));
        assertEquals("ok:true", call("huaweiShareIsAvailable", null));
        call("huaweiShareFiles", Map.of("paths", List.of(one.getPath())));
        Intent direct = started();
        assertEquals("com.huawei.android.instantshare", direct.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertNull(direct.getStringExtra(Intent.EXTRA_TEXT));
    }
}
