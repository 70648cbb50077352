package com.renvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Starts the app as the device would and calls its channels the way Dart does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** Answer of one call: "ok:value", "error:code" or "notImplemented". */
    static String call(String channel, String method, Object arguments) {
        DartExecutor executor = DartExecutor.forChannel(channel);
        assertNotNull("no handler on " + channel, executor);
        final String[] answer = {null};
        executor.callNative(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = "ok:" + result; }
            @Override public void error(String code, String message, Object details) { answer[0] = "error:" + code; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer[0];
    }

    static void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startRegistersEveryChannel() {
        start();
        for (String channel : new String[]{"photo_picker_plugins", "core_plugin", "notification_listener/method",
                "creekhealth", "creek_sleep_algorithm"}) {
            assertNotNull(channel, DartExecutor.forChannel(channel));
        }
        assertEquals("notImplemented", call("core_plugin", "noSuchMethod", null));
    }

    @Test
    public void corePluginAnswersAppQueries() {
        start();
        String self = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals("ok:true", call("core_plugin", "appIsExist", Collections.singletonMap("packageName", self)));
        assertEquals("ok:false", call("core_plugin", "appIsExist", Collections.singletonMap("packageName", "no.such.app")));
        assertEquals("ok:false", call("core_plugin", "appIsExist", new HashMap<String, Object>()));
    }

    @Test
    public void oauthCallbackAndBrowserReachDart() {
        final java.util.List<String> toDart = new java.util.ArrayList<>();
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                toDart.add(method + "=" + arguments);
            }
            @Override public void onEvent(String channel, Object event, boolean end, String code, String message) { }
            @Override public void onRun(String entrypoint, String library) { }
        });
        try {
            start();
            Robolectric.buildActivity(com.example.creekhealth.CreekHealthWebActivity.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("creekhealth://oauth?code=abc"))).create();
            Robolectric.buildActivity(com.example.creekhealth.CreekHealthWebActivity.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("creekhealth://oauth?state=1"))).create();
            assertEquals(Collections.singletonList("onOauthCodeReceived=abc"), toDart);

            assertEquals("ok:true", call("creekhealth", "creekOpenBrowser", Collections.singletonMap("url", "https://example.org")));
            android.content.Intent opened = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("https://example.org", opened.getDataString());
            assertEquals(null, opened.getPackage());
            android.content.pm.PackageInfo firefox = new android.content.pm.PackageInfo();
            firefox.packageName = "org.mozilla.firefox";
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(firefox);
            assertEquals("ok:true", call("creekhealth", "creekOpenBrowser", new HashMap<String, Object>()));
            opened = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("org.mozilla.firefox", opened.getPackage());
            assertEquals("", opened.getDataString());

            // WeChat itself is not on the device, so the SDK refuses the registration and the launch.
            assertEquals("ok:false", call("creekhealth", "registerWechatApp", Collections.singletonMap("appId", "wx1234567890")));
            assertTrue(toDart.toString(), toDart.stream().anyMatch(line -> line.startsWith("wechatLog={detail=")));
            assertEquals("ok:false", call("creekhealth", "launchMiniProgram", Collections.singletonMap("appid", "gh_123")));

            // WeChat answers a mini-program launch by starting the app's entry activity with the response.
            com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp resp = new com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Resp();
            resp.extMsg = "from-mini-program";
            android.os.Bundle extras = new android.os.Bundle();
            resp.toBundle(extras);
            android.content.Intent response = new android.content.Intent().putExtras(extras)
                    .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_wxapi_command_type", resp.getType())
                    .putExtra("_mmessage_content", "weixin://sendresp").putExtra("_mmessage_sdkVersion", 1)
                    .putExtra("_mmessage_appPackage", "com.tencent.mm")
                    .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://sendresp", 1, "com.tencent.mm"));
            Robolectric.buildActivity(com.belvevik.app.wxapi.WXEntryActivity.class, response).create();
            assertEquals("onLaunchMiniProgramResponse={errStr=null, type=19, errCode=0, openId=null, extMsg=from-mini-program}",
                    toDart.get(toDart.size() - 1));
        } finally {
            DartExecutor.setDartSide(null);
        }
    }

    @Test
    public void permissionRequestAnswersAfterTheUserDecides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] answer = {null};
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object value) { answer[0] = "ok:" + value; }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        };
        for (boolean grant : new boolean[]{false, true}) {
            answer[0] = null;
            DartExecutor.forChannel("core_plugin").callNative("core_plugin", "requestSendSMSPermission", null, result);
            assertEquals(null, answer[0]);
            androidx.fragment.app.Fragment asking = activity.getSupportFragmentManager().findFragmentByTag("XXPermissions");
            if (grant) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);
            asking.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.SEND_SMS}, new int[]{grant ? 0 : -1});
            assertEquals("ok:" + grant, answer[0]);
        }
        assertEquals("ok:true", call("core_plugin", "hasSendSMSPermission", null));
        DartExecutor.forChannel("core_plugin").callNative("core_plugin", "requestSendSMSPermission", null, result);
        assertEquals("granted without asking again", "ok:true", answer[0]);
    }

    @Test
    public void photoPickerAnswersOncePerPick() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final java.util.List<String> answers = new java.util.ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object value) { answers.add("ok:" + value); }
            @Override public void error(String code, String message, Object details) { answers.add("error:" + code); }
            @Override public void notImplemented() { answers.add("notImplemented"); }
        };
        DartExecutor picker = DartExecutor.forChannel("photo_picker_plugins");
        picker.callNative("photo_picker_plugins", "pickSingleImage", null, result);
        picker.callNative("photo_picker_plugins", "pickSingleImage", null, result);
        assertEquals(Collections.singletonList("error:PICK_IN_PROGRESS"), answers);

        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        android.content.Intent asked = shadow.getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("picked", ".jpg");
        java.nio.file.Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(asked, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        assertEquals(2, answers.size());
        assertTrue(answers.get(1), answers.get(1).startsWith("ok:") && new File(answers.get(1).substring(3)).length() == 3);

        picker.callNative("photo_picker_plugins", "pickSingleImage", null, result);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("error:CANCELLED", answers.get(2));

        // Three images picked at once: each gets its own copy with its own bytes.
        picker.callNative("photo_picker_plugins", "pickMultipleImages", null, result);
        android.content.ClipData clip = null;
        for (int i = 1; i <= 3; i++) {
            File image = File.createTempFile("picked" + i, ".jpg");
            java.nio.file.Files.write(image.toPath(), new byte[i]);
            if (clip == null) clip = android.content.ClipData.newRawUri("picked", android.net.Uri.fromFile(image));
            else clip.addItem(new android.content.ClipData.Item(android.net.Uri.fromFile(image)));
        }
        android.content.Intent three = new android.content.Intent();
        three.setClipData(clip);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, three);
        String[] copies = answers.get(3).substring(4, answers.get(3).length() - 1).split(", ");
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(copies)).size());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, new File(copies[i]).length());
    }

    @Test
    public void sleepDataIsComputedFromTheFile() throws Exception {
        start();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeLong(1_700_000_000_000L);
        out.writeShort(30);
        int[][] epochs = {{9, 70}, {1, 55}, {0, 50}, {3, 60}, {8, 72}};
        for (int[] e : epochs) { out.writeByte(e[0]); out.writeByte(e[1]); }
        File file = File.createTempFile("sleep", ".bin");
        try (DataOutputStream f = new DataOutputStream(new FileOutputStream(file))) {
            f.writeInt(record.size());
            f.write(record.toByteArray());
        }
        Map<String, Object> args = Collections.singletonMap("filePath", file.getPath());
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG")); // Arabic-Indic digits
        String answer = call("creek_sleep_algorithm", "getSleepData", args);
        java.util.Locale.setDefault(locale);
        assertTrue(answer, answer.matches(".*\"sessionStart\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
        assertTrue(answer, answer.contains("\"numberOfEpochs\":3") && answer.contains("\"sleepingHeartRate\":55"));
        assertTrue(answer.contains("\"sleepStageType\":\"DEEP\"") && answer.contains("\"sleepStageType\":\"LIGHT\""));
        assertEquals(answer, call("creek_sleep_algorithm", "getSleepUint8List", Collections.singletonList(record.toByteArray())));
        assertEquals("error:INVALID_ARGUMENT", call("creek_sleep_algorithm", "getSleepData", new HashMap<String, Object>()));
        assertEquals("error:FILE_READ_ERROR", call("creek_sleep_algorithm", "getSleepData",
                Collections.singletonMap("filePath", file.getPath() + ".missing")));
    }
}
