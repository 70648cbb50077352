package com.renvivel.whatsapp_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renvivel.app.MainActivity;

import go.ShadowWamobile;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The WhatsApp plugin as the started app registers it, with Dart's calls and event stream. */
@RunWith(RobolectricTestRunner.class)
public class WhatsappPluginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<JSONObject> events = new ArrayList<>();
    private org.robolectric.android.controller.ActivityController<MainActivity> activity;
    private String db;
    /** The channels of the activity's engine, the one Dart's UI talks to. */
    private static DartExecutor dart;

    @Before
    public void startApp() throws Exception {
        ShadowWamobile.reset();
        DartExecutor.setDartSide(new DartExecutor.DartSide() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) { }
            @Override public void onEvent(String channel, Object event, boolean end, String code, String message) {
                try {
                    if (code != null) throw new AssertionError(code + " " + message);
                    JSONObject json = new JSONObject((String) event);
                    if (!json.getString("type").equals("socketLog")) events.add(json);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            @Override public void onRun(String entrypoint, String library) { }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.listen("whatsapp_plugin_events", null, false);
        db = new File(folder.getRoot(), "store/session.db").getPath();
        assertEquals("ok:null", call("start", Map.of("dbPath", db)));
    }

    @After
    public void stopApp() {
        // The app keeps its engine for the life of the process (MyFlutterFragment); the process ends here.
        activity.get().getFlutterEngine().destroy();
        DartExecutor.setDartSide(null);
    }

    /** Answer of one call, waiting for the plugin's worker: "ok:value", "error:code message" or "notImplemented". */
    static String call(String method, Object arguments) throws Exception {
        String[] answer = {null};
        dart.callNative("whatsapp_plugin", method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = "ok:" + result; }
            @Override public void error(String code, String message, Object details) { answer[0] = "error:" + code + " " + message; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        // Wait until the answer is in and the plugin's worker thread is idle again.
        Thread worker = null;
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("whatsapp-go")) worker = thread;
            if (answer[0] != null && (worker == null || worker.getState() == Thread.State.WAITING)) break;
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    private List<JSONObject> events(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) if (event.getString("type").equals(type)) found.add(event);
        return found;
    }

    private void pair() throws Exception {
        assertEquals("ok:null", call("loginWithQR", null));
        JSONObject qr = events("qr").get(0);
        ShadowWamobile.scan("4917612345678", null);
        Map<String, Object> round = Map.of("clientEpoch", qr.getInt("clientEpoch"), "qrRound", qr.getInt("qrRound"));
        assertEquals("ok:null", call("confirmCurrentLogin", round));
    }

    private static Map<String, Object> task(String id, long deadlineFromNow) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("taskId", id);
        arguments.put("deadlineUnixMs", System.currentTimeMillis() + deadlineFromNow);
        return arguments;
    }

    @Test
    public void qrLoginSendsTextAndSurvivesRestart() throws Exception {
        assertEquals("ok:false", call("isPaired", null));
        assertEquals("error:GO_ERROR not paired", call("sendText", Map.of("chatJID", "491511@s.whatsapp.net", "text", "hi")));
        pair();
        assertEquals(1, events("pairSuccess").size());
        assertEquals("ok:true", call("isLoggedIn", null));

        String first = call("sendText", Map.of("chatJID", "491511@s.whatsapp.net", "text", "one"));
        String second = call("sendText", Map.of("chatJID", "491522@s.whatsapp.net", "text", "two"));
        assertTrue(first, first.startsWith("ok:3EB0"));
        assertNotEquals(first, second);
        String outbox = new String(Files.readAllBytes(new File(folder.getRoot(), "store/outbox.jsonl").toPath()));
        assertTrue(outbox.contains(first.substring(3)) && outbox.contains(second.substring(3)));
        assertEquals(2, events("messageSent").size());

        stopApp();
        startApp(); // a new process on the same store
        assertEquals("ok:true", call("isPaired", null));
        assertEquals("error:GO_ERROR not connected", call("logout", null));
        assertEquals("ok:null", call("connect", null));
        assertEquals("ok:null", call("logout", null));
        assertEquals("ok:false", call("isPaired", null));
        assertEquals(1, events("loggedOut").size());
    }

    @Test
    public void passkeyLoginAndStaleConfirmations() throws Exception {
        assertEquals("ok:null", call("loginWithQR", null));
        assertEquals("error:GO_ERROR no unconfirmed login", call("confirmCurrentLogin", Map.of("clientEpoch", 1, "qrRound", 1)));
        assertEquals("error:GO_ERROR clientEpoch must be a positive integer", call("confirmCurrentLogin", Map.of("clientEpoch", 0, "qrRound", 1)));
        assertEquals("ok:null", call("submitPasskeyAssertion", Map.of("json", "{\"userHandle\":\"+49 170 5550101\"}")));
        assertEquals("ok:true", call("isSameUser", Map.of("login", "491705550101")));
        assertEquals("error:GO_ERROR stale login: epoch 1 round 7", call("resetUnconfirmed", Map.of("clientEpoch", 1, "qrRound", 7)));
        assertEquals("ok:null", call("confirmPasskey", null));
        assertTrue(call("selfInfo", null).contains("\"phone\":\"491705550101\""));
    }

    @Test
    public void voiceIsSentDownloadedAndRecoveredAfterRestart() throws Exception {
        pair();
        File voice = folder.newFile("note.ogg");
        Files.write(voice.toPath(), new byte[]{'O', 'g', 'g', 'S', 1, 2, 3});
        call("mediaBegin", task("v1", 60000));
        Map<String, Object> send = new HashMap<>(Map.of("taskId", "v1", "chatJID", "491511@s.whatsapp.net", "path", voice.getPath(), "frames", 1200));
        JSONObject sent = new JSONObject(call("sendVoice", send).substring(3));
        assertEquals("ok:null", call("mediaEnd", Map.of("taskId", "v1")));

        call("mediaBegin", task("v2", 60000));
        File inbox = new File(folder.getRoot(), "inbox");
        String download = call("downloadVoice", Map.of("taskId", "v2", "version", 1, "audio", inbox.getPath(), "path", "{\"id\":\"" + sent.getString("id") + "\"}"));
        assertTrue(download, new JSONObject(download.substring(3)).getBoolean("ok"));
        assertEquals(7, new File(inbox, sent.getString("id") + ".ogg").length());
        assertTrue(call("sendVoice", send).contains("task not running: v1"));

        // A voice probe lists the sent note and downloads it; other sessions and a closed one are refused.
        assertEquals("ok:null", call("voiceProbeOpen", Map.of("session", "p")));
        assertTrue(call("voiceProbeList", Map.of("session", "p")).contains("\"messageId\":\"" + sent.getString("id")));
        File probed = new File(folder.getRoot(), "probe.ogg");
        Map<String, Object> fetch = new HashMap<>(Map.of("session", "p", "chatJID", "491511@s.whatsapp.net", "messageId", sent.getString("id"), "path", probed.getPath(), "deadlineUnixMs", 1));
        assertTrue(call("voiceProbeDownload", fetch).startsWith("ok:"));
        assertEquals(7, probed.length());
        fetch.put("messageId", "3EB0FF");
        assertEquals("error:PROBE_MESSAGE_NOT_FOUND PROBE_MESSAGE_NOT_FOUND", call("voiceProbeDownload", fetch));
        assertEquals("error:PROBE_SESSION_ENDED PROBE_SESSION_ENDED", call("voiceProbeList", Map.of("session", "q")));
        assertEquals("ok:null", call("voiceProbeClose", Map.of("session", "p")));
        assertEquals("error:PROBE_SESSION_ENDED PROBE_SESSION_ENDED", call("voiceProbeList", Map.of("session", "p")));

        stopApp();
        startApp();
        call("beginStateQuery", task("v1", 60000));
        assertEquals("ok:0", call("queryState", Map.of("taskId", "v1")));
        assertEquals("ok:2", call("queryState", Map.of("taskId", "v1", "recover", true)));
    }

    @Test
    public void mediaTaskStopsOnceAndReusedIdKeepsItsOwnTimer() throws Exception {
        call("mediaBegin", task("m1", 300));
        assertEquals("ok:null", call("mediaCancel", Map.of("taskId", "m1", "causeCode", "CANCELLED")));
        call("mediaBegin", task("m1", 60000));
        call("mediaBegin", task("m2", 300));
        call("start", Map.of("dbPath", db));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The cancel, then the restart stopping both running tasks; no timer fires afterwards.
        assertEquals("[m1:CANCELLED, m1:CANCELLED, m2:CANCELLED]", events("mediaTaskStopped").stream()
                .map(e -> e.optString("taskId") + ":" + e.optString("causeCode")).sorted().toList().toString());

        call("mediaBegin", task("m3", 300));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("TIMEOUT", events("mediaTaskStopped").get(3).optString("causeCode"));
    }

    @Test
    public void invalidCallsGetThePluginsErrors() throws Exception {
        assertEquals("error:ARGUMENT Invalid taskId", call("mediaBegin", Map.of("deadlineUnixMs", 1)));
        assertEquals("error:TIMEOUT Expired deadline", call("mediaBegin", task("m", -1)));
        assertEquals("error:QUERY_EXPIRED Expired deadline", call("beginStateQuery", task("q", -1)));
        assertEquals("ok:true", call("beginStateQuery", task("q", 300)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, events("stateQueryExpired").size());
        assertTrue(call("queryState", Map.of("taskId", "q")).startsWith("error:GO_ERROR unknown task id"));

        Map<String, Object> late = new HashMap<>(Map.of("chatJID", "491511@s.whatsapp.net", "text", "x", "timeoutMs", 5000));
        late.put("deadlineUnixMs", System.currentTimeMillis() - 1);
        assertEquals("error:SEND_DEADLINE Send deadline expired", call("sendText", late));
        assertEquals("error:GO_ERROR Invalid arguments", call("sendTextResult", Map.of("text", "x", "timeoutMs", "soon")));
        assertTrue(call("mediaValidateDirectory", Map.of("directory", "/etc")).startsWith("error:MEDIA_DIRECTORY_INVALID"));
        assertTrue(call("mediaValidateDirectory", Map.of("relativeDirectory", "files/voice")).endsWith("/files/voice"));
        assertEquals("error:PROBE_ARGUMENT PROBE_ARGUMENT", call("voiceProbeOpen", Map.of("session", "")));
        assertEquals("notImplemented", call("noSuchMethod", null));
    }
}
