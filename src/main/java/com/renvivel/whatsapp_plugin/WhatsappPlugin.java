/*
 * Bridges a Flutter method channel and event channel to a GoBackend, letting only one engine per
 * process drive that backend at a time. Most method calls are queued on one shared background
 * thread, and their replies come back to the main thread through complete(), which drops any reply
 * whose engine generation (attachment) has gone stale. Events and diagnostics carry a subscription
 * number, so output from a cancelled or replaced listener is discarded. Media tasks and state
 * queries get deadline timers on the main Handler. Calls that change the lifecycle raise a freeze
 * count that blocks new media tasks until those calls finish.
 */
package com.renvivel.whatsapp_plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WhatsappPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, Application.ActivityLifecycleCallbacks {
    /** One process-wide daemon thread serializes all backend calls. */
    private static final Executor GO_QUEUE = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "whatsapp-go");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The engine instance that currently holds the backend, or null when none does; the worker
     * thread reads it through current().
     */
    private static volatile WhatsappPlugin owner;
    /**
     * Set on the first successful acquire, so leftover media-send files are cleaned up at most
     * once per process.
     */
    private static boolean recovered;
    private final GoBackend backend;
    private final Executor queue;
    private Executor main;
    private final Clock clock;
    private volatile boolean attached;
    /**
     * Engine generation, increased on attach and on retire; work that captured an older value
     * fails current() and is skipped.
     */
    private volatile long attachment;
    /**
     * Number of lifecycle-changing calls that are queued but not finished; it is reset on attach
     * in case a decrement was dropped after retire.
     */
    private int freeze;
    private Context context;
    private Application application;
    private EventChannel events;
    private MethodChannel methods;
    private Handler handler;
    private volatile boolean background;
    /**
     * Activities that have started but not yet stopped, never allowed below zero.
     */
    private int activities;
    /**
     * Event generation, increased on listen, cancel and retire; events captured under an older
     * value are dropped.
     */
    private volatile long subscription;
    private EventChannel.EventSink eventSink;
    private ConnectionDiagnostics diagnostics;
    private long diagnosticSequence;
    /**
     * Maps each taskId to its pending timeout Runnable posted on the handler; entries leave on
     * end, timeout or retire.
     */
    private final Map<String, Runnable> media = new HashMap<>();
    private final Map<String, Runnable> queries = new HashMap<>();
    private final Object probeLock = new Object();
    private volatile String probeSession;

    /**
     * Uses the shared worker queue and the wall clock; main stays null until attach sets it to
     * post on the main looper.
     */
    public WhatsappPlugin() {
        this(new WamobileBackend(), GO_QUEUE, null, System::currentTimeMillis);
    }

    /**
     * Lets the backend, both executors and the clock be injected; a non-null main executor is kept
     * as it is on attach.
     */
    WhatsappPlugin(GoBackend backend, Executor queue, Executor main, Clock clock) {
        this.backend = backend; this.queue = queue; this.main = main; this.clock = clock;
    }

    /**
     * For example, a task captured with value 3 is skipped once retire raises attachment to 4, and
     * also once another engine becomes owner.
     */
    private boolean current(long value) { return attached && attachment == value && owner == this; }

    @Override public void onAttachedToEngine(FlutterPluginBinding binding) {
        handler = new Handler(Looper.getMainLooper());
        if (main == null) main = handler::post;
        context = binding.getApplicationContext();
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        // Any importance above IMPORTANCE_VISIBLE counts as background at attach; the activity
        // callbacks update the flag afterwards.
        background = process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        attachment++; attached = true;
        // Clears a freeze count left from an earlier attachment whose decrement was dropped by
        // complete().
        freeze = 0; activities = 0;
        methods = new MethodChannel(binding.getBinaryMessenger(), "whatsapp_plugin");
        events = new EventChannel(binding.getBinaryMessenger(), "whatsapp_plugin_events");
        methods.setMethodCallHandler(this);
        events.setStreamHandler(this);
    }

    /** Only one engine owns the backend at a time; the first owner also clears leftover media-send files. */
    private boolean acquire() {
        if (owner == this) return true;
        if (owner != null) return false;
        // The backend is initialized before ownership is recorded, so if this call throws, owner
        // stays null.
        backend.initialize(context);
        owner = this;
        if (!recovered) {
            recovered = true;
            recoverOwned(context.getCacheDir());
            recoverOwned(context.getCodeCacheDir());
        }
        return true;
    }

    /** Deletes the plugin's media-send directory under the given cache directory. */
    static void recoverOwned(File cacheDirectory) {
        try {
            // The canonical root makes the first check in deleteOwned pass for the root itself;
            // any failure is swallowed so cleanup cannot block acquire.
            File root = new File(cacheDirectory.getCanonicalFile(), "creek-whatsapp-media-send-v1");
            deleteOwned(root);
        } catch (Exception ignored) {
        }
    }

    private static void deleteOwned(File path) {
        try {
            // Paths that are not canonical (such as symlinks) are unlinked rather than followed.
            if (!path.getAbsolutePath().equals(path.getCanonicalPath())) { path.delete(); return; }
            // listFiles gives null for plain files, so those are deleted directly; children go
            // first because a non-empty directory cannot be deleted.
            File[] children = path.listFiles();
            if (children != null) for (File child : children) deleteOwned(child);
            path.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the backend call synchronously on the calling thread, bypassing the worker queue.
     */
    private Object control(String method, Map<String, Object> arguments) throws Exception {
        return backend.call(method, arguments);
    }

    /**
     * Used on teardown and cancel paths, where a backend failure must not interrupt the remaining
     * steps.
     */
    private void quiet(String method, Map<String, Object> arguments) {
        try { control(method, arguments); } catch (Exception ignored) {}
    }

    private static Map<String, Object> args(String name, Object value) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(name, value);
        return arguments;
    }

    /**
     * The local session is cleared under probeLock so this cannot interleave with a
     * voiceProbeClose that holds the same lock.
     */
    private void closeProbe() {
        synchronized (probeLock) {
            probeSession = null;
            quiet("voiceProbeClose", args("session", ""));
        }
    }

    /**
     * Tears down in order: the generation is invalidated first so queued work and pending replies
     * are dropped, then an owning engine cancels backend work, ends each open state query, retires
     * the backend and releases ownership for other engines.
     */
    private void retire() {
        if (diagnostics != null) diagnostics.stop();
        attached = false; attachment++;
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        if (owner == this) {
            closeProbe();
            quiet("cancelAll", Collections.emptyMap());
            for (String id : new ArrayList<>(queries.keySet())) quiet("endStateQuery", args("taskId", id));
            quiet("retire", Collections.emptyMap());
            backend.unregisterSink();
            owner = null;
        }
        // Timers are cleared whether or not this engine owned the backend.
        for (Runnable timeout : media.values()) handler.removeCallbacks(timeout);
        for (Runnable timeout : queries.values()) handler.removeCallbacks(timeout);
        media.clear(); queries.clear();
        // Raising subscription here stops diagnostics and backend messages that are already posted
        // to main.
        eventSink = null; subscription++;
    }

    @Override public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        retire();
        if (methods != null) methods.setMethodCallHandler(null);
        if (events != null) events.setStreamHandler(null);
        methods = null; events = null;
    }

    /**
     * The subscription and timestamp are captured when the call is made, not when it is delivered,
     * so an entry produced before a cancel is discarded.
     */
    private void diagnostic(String stage, String detail) {
        long value = subscription; long time = clock.now();
        main.execute(() -> {
            if (value != subscription) return;
            Map<String, Object> item = args("type", "socketLog");
            item.put("dir", "DIAG");
            item.put("summary", "login-diag stage=" + stage + " diagVersion=connection-v4 atUnixMs=" + time + " " + detail);
            emit(item);
        });
    }

    private void emit(Map<String, Object> item) {
        // Events go to Dart as JSON strings, and only while attached, owning and listening.
        if (attached && owner == this && eventSink != null) eventSink.success(new JSONObject(item).toString());
    }

    /**
     * The same map is reused, so the mediaTaskStopped event carries taskId and causeCode next to
     * its type.
     */
    private void stop(String taskId, String cause) {
        removeTimer(media, taskId);
        Map<String, Object> arguments = args("taskId", taskId);
        arguments.put("causeCode", cause);
        quiet("mediaCancel", arguments);
        arguments.put("type", "mediaTaskStopped");
        emit(arguments);
    }

    private void removeTimer(Map<String, Runnable> timers, String id) {
        Runnable timeout = timers.remove(id);
        if (timeout != null) handler.removeCallbacks(timeout);
    }

    @Override @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        long value = attachment;
        // A call that arrives after retire is refused before its arguments are read.
        if (!attached) { result.error("CANCELLED", "Engine retired", null); return; }
        String method = call.method;
        Map<String, Object> arguments = new HashMap<>();
        // Only String-keyed entries are copied, so non-map arguments give an empty map, and later
        // edits such as timeoutMs do not touch the caller's map.
        if (call.arguments instanceof Map<?, ?>) for (Map.Entry<?, ?> item : ((Map<?, ?>) call.arguments).entrySet()) if (item.getKey() instanceof String) arguments.put((String) item.getKey(), item.getValue());
        // These two methods are answered before acquire, so they work even while another engine
        // owns the backend.
        if (method.equals("getPlatformVersion")) { result.success("Android " + Build.VERSION.RELEASE); return; }
        if (method.equals("mediaValidateDirectory")) {
            try { result.success(MediaDirectory.validate(context, arguments)); }
            catch (Exception exception) {
                Map<String, Object> values = args("stage", "native"); values.put("causeCode", "PRIVATE_DIRECTORY_REJECTED"); values.put("validatorVersion", 2);
                result.error("MEDIA_DIRECTORY_INVALID", "MEDIA_DIRECTORY_INVALID", values);
            }
            return;
        }
        // Everything past this point needs backend ownership.
        if (!acquire()) { result.error("ENGINE_IN_USE", "WhatsApp is in use by another Flutter engine", null); return; }
        boolean probe = method.startsWith("voiceProbe");
        String id = arguments.get("taskId") instanceof String ? (String) arguments.get("taskId") : "";
        // Task-based methods need a taskId of 1 to 128 characters.
        if ((method.startsWith("media") || method.equals("sendVoice") || method.equals("downloadVoice") || method.endsWith("StateQuery") || method.equals("queryState")) && (id.isEmpty() || id.length() > 128)) { result.error("ARGUMENT", "Invalid taskId", null); return; }
        try {
            // mediaBegin is refused while freeze is nonzero.
            if (method.equals("mediaBegin") || method.equals("beginStateQuery")) {
                boolean media = method.equals("mediaBegin");
                if (media && freeze != 0) { result.error("CANCELLED", "Lifecycle changing", null); return; }
                if (!(arguments.get("deadlineUnixMs") instanceof Number)) throw new IllegalArgumentException();
                // deadlineUnixMs is an absolute time: a deadline of 10000 with now at 7500 arms a
                // 2500 ms timer, and any delay of zero or less is refused before the backend sees
                // it.
                long delay = ((Number) arguments.get("deadlineUnixMs")).longValue() - clock.now();
                if (delay <= 0) { result.error(media ? "TIMEOUT" : "QUERY_EXPIRED", "Expired deadline", null); return; }
                // A synchronous backend registration comes before arming the timer; if it throws,
                // no timer is armed and the catch maps the error to TIMEOUT or QUERY_EXPIRED.
                control(method, arguments);
                Map<String, Runnable> timers = media ? this.media : queries;
                // When it fires, the timeout removes its own entry, then either stops the media
                // task with TIMEOUT or ends the query at the backend and emits stateQueryExpired.
                Runnable timeout = () -> {
                    if (!current(value)) return;
                    timers.remove(id);
                    if (media) stop(id, "TIMEOUT");
                    else { quiet("endStateQuery", args("taskId", id)); Map<String, Object> expired = args("taskId", id); expired.put("type", "stateQueryExpired"); emit(expired); }
                };
                removeTimer(timers, id); timers.put(id, timeout); handler.postDelayed(timeout, delay);
                // The mediaBegin reply reports granted false, the current background flag and
                // managedByHost true.
                if (media) { Map<String, Object> grant = args("granted", false); grant.put("background", background); grant.put("managedByHost", true); result.success(grant); }
                else result.success(true);
                return;
            }
            if (method.equals("mediaCancel")) {
                String cause = String.valueOf(arguments.get("causeCode"));
                // Unrecognized causes become CANCELLED; a missing cause turns into the string
                // "null" and also becomes CANCELLED.
                if (!Arrays.asList("TIMEOUT", "CANCELLED", "BACKGROUND_EXPIRED", "BACKGROUND_UNAVAILABLE").contains(cause)) cause = "CANCELLED";
                stop(id, cause);
                result.success(null); return;
            }
            // The timer is removed before the backend is told, so it cannot fire for a task that
            // has ended.
            if (method.equals("mediaEnd") || method.equals("endStateQuery")) { removeTimer(method.equals("mediaEnd") ? media : queries, id); control(method, arguments); result.success(null); return; }
            // mediaStage is acknowledged without involving the backend.
            if (method.equals("mediaStage")) { result.success(null); return; }
            if (probe) {
                Object expected = arguments.get("session");
                if (!(expected instanceof String) || ((String) expected).isEmpty()) { result.error("PROBE_ARGUMENT", "PROBE_ARGUMENT", null); return; }
                if (method.equals("voiceProbeClose")) {
                    synchronized (probeLock) {
                        if (expected.equals(probeSession)) probeSession = null;
                        control(method, arguments);
                    }
                    result.success(null); return;
                }
                if (background || (method.equals("voiceProbeOpen") ? probeSession != null : !expected.equals(probeSession))) { result.error("PROBE_SESSION_ENDED", "PROBE_SESSION_ENDED", null); return; }
                if (method.equals("voiceProbeOpen")) probeSession = (String) expected;
            }
        } catch (Exception exception) {
            result.error(method.equals("mediaBegin") ? "TIMEOUT" : method.equals("beginStateQuery") ? "QUERY_EXPIRED" : "ARGUMENT", "Invalid task control", null); return;
        }
        // Before a lifecycle-changing call is queued, the probe is closed, backend work is
        // cancelled and every tracked media task is stopped with CANCELLED.
        boolean freezes = Arrays.asList("start", "disconnect", "logout", "resetUnconfirmed").contains(method);
        if (freezes) {
            freeze++;
            closeProbe();
            quiet("cancelAll", Collections.emptyMap());
            for (String mediaId : new ArrayList<>(media.keySet())) stop(mediaId, "CANCELLED");
        }
        long enqueued = System.nanoTime();
        // diagnosticSequence increases with each queued call, giving every trace line of one call
        // a shared id.
        String trace = "traceId=android-" + (++diagnosticSequence) + " method=" + method;
        diagnostic("native-queue-enqueued", trace);
        // A queued call runs on the worker in submission order and is skipped if the engine
        // retired or lost ownership before it started.
        queue.execute(() -> {
            if (!current(value)) return;
            long start = System.nanoTime();
            diagnostic("native-queue-start", trace + " waitMs=" + ((start - enqueued) / 1000000L));
            try {
                if (probe && (background || !Objects.equals(arguments.get("session"), probeSession))) throw new IllegalStateException("PROBE_SESSION_ENDED");
                // For sendText, an absolute deadline takes priority over timeoutMs: timeoutMs 5000
                // with a deadline three seconds away sends 3000, and a missing or non-numeric
                // value throws and is reported as GO_ERROR.
                if ((method.equals("sendText") || method.equals("sendTextResult")) && arguments.containsKey("timeoutMs")) {
                    if (!(arguments.get("timeoutMs") instanceof Number) || (arguments.containsKey("deadlineUnixMs") && !(arguments.get("deadlineUnixMs") instanceof Number))) throw new IllegalArgumentException();
                    long delay = arguments.containsKey("deadlineUnixMs") ? ((Number) arguments.get("deadlineUnixMs")).longValue() - clock.now() : ((Number) arguments.get("timeoutMs")).longValue();
                    if (delay <= 0) { complete(value, () -> result.error("SEND_DEADLINE", "Send deadline expired", null)); return; }
                    arguments.put("timeoutMs", delay);
                }
                Object response;
                if (method.equals("voiceProbeOpen")) synchronized (probeLock) { if (background || !Objects.equals(arguments.get("session"), probeSession)) throw new IllegalStateException("PROBE_SESSION_ENDED"); response = backend.call(method, arguments); }
                else response = backend.call(method, arguments);
                // NOT_IMPLEMENTED is a sentinel compared by identity, not by equality.
                complete(value, () -> { if (response == GoBackend.NOT_IMPLEMENTED) result.notImplemented(); else result.success(response); });
            } catch (Exception exception) { String code = "GO_ERROR"; if (probe) { code = exception.getMessage(); if (code == null || !code.matches("PROBE_[A-Z_]+")) code = "PROBE_NATIVE_FAILED"; } if (method.equals("voiceProbeOpen") && current(value) && Objects.equals(arguments.get("session"), probeSession)) probeSession = null; String errorCode = code; complete(value, () -> result.error(errorCode, probe ? errorCode : exception.getMessage() == null ? "Invalid arguments" : exception.getMessage(), null));
            } finally {
                diagnostic("native-queue-finished", trace + " executionMs=" + ((System.nanoTime() - start) / 1000000L));
                // The decrement runs on main like every other freeze change, and it is dropped if
                // the engine has retired, which attach later covers with a reset.
                if (freezes) complete(value, () -> freeze--);
            }
        });
    }

    /**
     * Results are always delivered on main; when the generation is stale, the Result is never
     * answered at all.
     */
    private void complete(long value, Runnable action) {
        main.execute(() -> { if (current(value)) action.run(); });
    }

    /**
     * Each listen starts a new subscription generation, creates the diagnostics helper only once
     * and starts it again.
     */
    @Override public void onListen(Object arguments, EventChannel.EventSink sink) {
        if (!attached) { sink.error("CANCELLED", "Engine retired", null); return; }
        if (!acquire()) { sink.error("ENGINE_IN_USE", "WhatsApp is in use by another Flutter engine", null); return; }
        long value = ++subscription;
        eventSink = sink;
        if (diagnostics == null) diagnostics = new ConnectionDiagnostics(context, this::diagnostic);
        diagnostics.start(context);
        diagnostic("app-lifecycle", "background=" + background);
        // Null messages are ignored, and ownership and subscription are checked again on main
        // before forwarding.
        backend.registerSink(message -> { if (message != null) main.execute(() -> { if (attached && owner == this && value == subscription && eventSink != null) eventSink.success(message); }); });
    }

    /**
     * Only the owning engine unregisters the backend sink, so a cancel from a non-owner leaves the
     * owner's sink in place.
     */
    @Override public void onCancel(Object arguments) {
        if (diagnostics != null) diagnostics.stop();
        subscription++;
        eventSink = null;
        if (owner == this) { closeProbe(); backend.unregisterSink(); }
    }

    @Override public void onActivityStarted(Activity activity) { activities++; background = false; diagnostic("app-lifecycle", "state=active"); }

    /**
     * Background is set only when the last started activity stops, and not during a configuration
     * change such as rotation.
     */
    @Override public void onActivityStopped(Activity activity) {
        activities = Math.max(0, activities - 1);
        if (activities == 0 && !activity.isChangingConfigurations()) { background = true; diagnostic("app-lifecycle", "state=background"); if (owner == this) closeProbe(); }
    }

    /**
     * Resuming any activity marks the app as foreground again.
     */
    @Override public void onActivityResumed(Activity activity) { background = false; }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * A millisecond clock for deadlines and diagnostic timestamps; the default uses
     * System.currentTimeMillis.
     */
    interface Clock { long now(); }
}
