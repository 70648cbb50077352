/*
 * Stand-in for the Go side of Wamobile (its native library is not here), as a Robolectric shadow
 * registered in robolectric.properties. It plays the local messaging client; the WhatsApp servers
 * are not rebuilt, so the phone that scans the QR code is played by scan() (the runner's
 * `whatsapp scan` line); isSameUser compares with the login awaiting confirmation, if any.
 * Files: the session at dbPath (JSON {"jid"}; paired survives a restart), beside it contacts.tsv
 * (phone TAB name [TAB lid], written by scan from the phone's address book), outbox.jsonl (one sent
 * message per line) and media/<messageId>.ogg (sent voice notes, which downloadVoice fetches).
 * Events go to the registered sink as JSON {"type": qr | pairPending | pairSuccess | connected |
 * disconnected | loggedOut | messageSent, ...}. Media task states for queryState: 0 unknown,
 * 1 running, 2 ended, 3 cancelled. A voice probe session (one at a time) lists the store's voice
 * messages [{chatJID, messageId, timestamp, durationMs}] and downloads one; its errors are
 * PROBE_SESSION_ENDED (no such open session) and PROBE_MESSAGE_NOT_FOUND.
 */
package go;

import android.content.Context;

import com.renvivel.whatsapp.wamobile.EventSink;
import com.renvivel.whatsapp.wamobile.Wamobile;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(Wamobile.class)
public class ShadowWamobile {
    private static final SecureRandom random = new SecureRandom();
    private static File db;
    private static String jid;
    private static boolean connected, qrShown;
    private static long clientEpoch, qrRound;
    private static String unconfirmedJid, unconfirmedVia;
    private static EventSink sink;
    private static final Exception errNotPaired = new Exception("not paired");
    private static String probe;
    private static final Map<String, Integer> tasks = new HashMap<>();
    private static final Set<String> queries = new HashSet<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** A new process: nothing started, nothing in memory. */
    @Resetter
    public static synchronized void reset() {
        db = null; jid = null; connected = qrShown = false; unconfirmedJid = null; sink = null; probe = null;
        tasks.clear(); queries.clear();
    }

    private static void emit(String type, Object... pairs) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
        if (sink != null) sink.onEvent(new JSONObject(event).toString());
    }

    private static void started() throws Exception {
        if (db == null) throw new Exception("not started");
    }

    private static void paired() throws Exception {
        started();
        if (jid == null) throw errNotPaired;
    }

    private static void online() throws Exception {
        paired();
        if (!connected) throw new Exception("not connected");
    }

    private static File beside(String name) {
        return new File(db.getParentFile(), name);
    }

    private static String user(String id) {
        return id.replaceAll("[@:].*", "").replaceAll("[^0-9]", "");
    }

    private static void writeSession() throws Exception {
        Files.write(db.toPath(), new JSONObject().put("jid", jid == null ? "" : jid).toString().getBytes());
    }

    @Implementation
    protected static synchronized void start(String dbPath) throws Exception {
        if (dbPath.isEmpty()) throw new Exception("empty database path");
        File file = new File(dbPath).getAbsoluteFile();
        file.getParentFile().mkdirs();
        String stored = file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
        String storedJid;
        try {
            storedJid = stored.isEmpty() ? "" : new JSONObject(stored).getString("jid");
        } catch (Exception e) {
            throw new Exception("corrupt session store " + dbPath);
        }
        db = file; connected = qrShown = false; unconfirmedJid = null;
        jid = storedJid.isEmpty() ? null : storedJid;
        writeSession();
    }

    @Implementation
    protected static synchronized boolean isPaired() {
        return jid != null;
    }

    @Implementation
    protected static synchronized boolean isConnected() {
        return connected;
    }

    @Implementation
    protected static synchronized boolean isLoggedIn() {
        return jid != null && connected;
    }

    @Implementation
    protected static synchronized void checkActive() throws Exception {
        started();
        if (!connected) throw new Exception("not connected");
    }

    private static void showQr() {
        qrRound++;
        byte[] ref = new byte[16];
        random.nextBytes(ref);
        String code = "2@" + android.util.Base64.encodeToString(ref, android.util.Base64.NO_WRAP) + "," + clientEpoch + "," + qrRound;
        emit("qr", "code", code, "clientEpoch", clientEpoch, "qrRound", qrRound);
    }

    @Implementation
    protected static synchronized void loginWithQR() throws Exception {
        started();
        if (jid != null) throw new Exception("already paired");
        clientEpoch++; qrRound = 0; unconfirmedJid = null;
        connected = qrShown = true;
        showQr();
    }

    @Implementation
    protected static synchronized void refreshQR() throws Exception {
        started();
        if (!qrShown) throw new Exception("no QR login in progress");
        unconfirmedJid = null;
        showQr();
    }

    /** The phone with this number scans the shown QR code and shares its address book (lines phone TAB name [TAB lid]). */
    public static synchronized void scan(String phone, File addressBook) throws Exception {
        if (!qrShown) throw new IllegalStateException("no QR code is shown");
        if (addressBook != null) Files.copy(addressBook.toPath(), beside("contacts.tsv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        pending(user(phone), "qr");
    }

    private static void pending(String phone, String via) {
        unconfirmedJid = phone + ":" + (1 + random.nextInt(99)) + "@s.whatsapp.net";
        unconfirmedVia = via;
        emit("pairPending", "jid", unconfirmedJid, "via", via, "clientEpoch", clientEpoch, "qrRound", qrRound);
    }

    @Implementation
    protected static synchronized String currentUnconfirmed() throws Exception {
        started();
        if (unconfirmedJid == null) return "";
        return new JSONObject().put("jid", unconfirmedJid).put("via", unconfirmedVia)
                .put("clientEpoch", clientEpoch).put("qrRound", qrRound).toString();
    }

    private static void matchUnconfirmed(long epoch, long round) throws Exception {
        started();
        if (unconfirmedJid == null) throw new Exception("no unconfirmed login");
        if (epoch != clientEpoch || round != qrRound) throw new Exception("stale login: epoch " + epoch + " round " + round);
    }

    private static void pair() throws Exception {
        jid = unconfirmedJid; unconfirmedJid = null; qrShown = false; connected = true;
        writeSession();
        emit("pairSuccess", "jid", jid);
        emit("connected", "jid", jid);
    }

    @Implementation
    protected static synchronized void confirmCurrentLogin(long epoch, long round) throws Exception {
        matchUnconfirmed(epoch, round);
        pair();
    }

    @Implementation
    protected static synchronized void resetUnconfirmed(long epoch, long round) throws Exception {
        matchUnconfirmed(epoch, round);
        unconfirmedJid = null;
        showQr();
    }

    @Implementation
    protected static synchronized void submitPasskeyAssertion(String json) throws Exception {
        started();
        if (!qrShown) throw new Exception("no login in progress");
        String phone = user(new JSONObject(json).optString("userHandle"));
        if (phone.isEmpty()) throw new Exception("invalid passkey assertion");
        pending(phone, "passkey");
    }

    @Implementation
    protected static synchronized void confirmPasskey() throws Exception {
        started();
        if (unconfirmedJid == null || !unconfirmedVia.equals("passkey")) throw new Exception("no passkey login to confirm");
        pair();
    }

    @Implementation
    protected static synchronized void connect() throws Exception {
        paired();
        if (connected) return;
        connected = true;
        emit("connected", "jid", jid);
    }

    @Implementation
    protected static synchronized void disconnect() {
        qrShown = false; unconfirmedJid = null;
        if (!connected) return;
        connected = false;
        emit("disconnected");
    }

    @Implementation
    protected static synchronized void logout() throws Exception {
        online();
        jid = null; connected = false;
        writeSession();
        emit("loggedOut");
    }

    @Implementation
    protected static synchronized String selfInfo() throws Exception {
        paired();
        return new JSONObject().put("jid", jid).put("phone", user(jid)).put("connected", connected).toString();
    }

    @Implementation
    protected static synchronized boolean isSameUser(String other) throws Exception {
        started();
        String self = unconfirmedJid != null ? unconfirmedJid : jid;
        if (self == null) throw errNotPaired;
        return user(other).equals(user(self));
    }

    @Implementation
    protected static void setProxyURL(String url) throws Exception {
        if (url.isEmpty()) return;
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new Exception("invalid proxy URL: " + url);
        }
        if (uri.getHost() == null || !List.of("http", "https", "socks5").contains(String.valueOf(uri.getScheme())))
            throw new Exception("unsupported proxy URL: " + url);
    }

    private static List<String[]> contacts() throws IOException {
        List<String[]> list = new ArrayList<>();
        File file = beside("contacts.tsv");
        if (file.exists()) for (String line : Files.readAllLines(file.toPath()))
            if (!line.isBlank()) list.add(line.split("\t"));
        return list;
    }

    @Implementation
    protected static synchronized String getContacts() throws Exception {
        paired();
        org.json.JSONArray array = new org.json.JSONArray();
        for (String[] c : contacts()) {
            JSONObject contact = new JSONObject().put("jid", user(c[0]) + "@s.whatsapp.net").put("name", c.length > 1 ? c[1] : "");
            if (c.length > 2) contact.put("lid", c[2] + "@lid");
            array.put(contact);
        }
        return array.toString();
    }

    private static void checkJid(String chat) throws Exception {
        if (!chat.matches("[0-9a-zA-Z.:_-]+@(s\\.whatsapp\\.net|g\\.us|lid)")) throw new Exception("invalid JID: " + chat);
    }

    @Implementation
    protected static synchronized String resolveAlternateJID(String chat) throws Exception {
        paired();
        checkJid(chat);
        String id = chat.substring(0, chat.indexOf('@'));
        for (String[] c : contacts()) {
            if (c.length < 3) continue;
            if (chat.endsWith("@lid") && c[2].equals(id)) return user(c[0]) + "@s.whatsapp.net";
            if (chat.endsWith("@s.whatsapp.net") && user(c[0]).equals(id)) return c[2] + "@lid";
        }
        return "";
    }

    /** Sends one message: a fresh id and the current time, recorded in the outbox. */
    private static JSONObject send(String chat, JSONObject entry) throws Exception {
        online();
        checkJid(chat);
        byte[] bytes = new byte[9];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder("3EB0");
        for (byte b : bytes) id.append(String.format("%02X", b));
        long timestamp = java.time.Instant.now().getEpochSecond();
        entry.put("id", id.toString()).put("chatJID", chat).put("timestamp", timestamp);
        try (FileWriter outbox = new FileWriter(beside("outbox.jsonl"), true)) {
            outbox.write(entry + "\n");
        }
        emit("messageSent", "id", id.toString(), "chatJID", chat, "timestamp", timestamp);
        return entry;
    }

    @Implementation
    protected static synchronized String sendText(String chat, String text) throws Exception {
        return send(chat, new JSONObject().put("type", "text").put("text", text)).getString("id");
    }

    @Implementation
    protected static synchronized String sendTextResult(String chat, String text) throws Exception {
        JSONObject sent = send(chat, new JSONObject().put("type", "text").put("text", text));
        return new JSONObject().put("id", sent.get("id")).put("timestamp", sent.get("timestamp")).toString();
    }

    private static void deadline(long timeoutMs) throws Exception {
        if (timeoutMs <= 0) throw new Exception("context deadline exceeded");
    }

    @Implementation
    protected static String sendTextWithTimeout(String chat, String text, long timeoutMs) throws Exception {
        deadline(timeoutMs);
        return sendText(chat, text);
    }

    @Implementation
    protected static String sendTextResultWithTimeout(String chat, String text, long timeoutMs) throws Exception {
        deadline(timeoutMs);
        return sendTextResult(chat, text);
    }

    private static String taskDirectory(String base, String taskID) {
        Context context = Seq.getContext();
        if (context == null || !taskID.matches("[A-Za-z0-9._-]{1,128}")) return "";
        File directory = new File(new File(context.getCacheDir(), base), taskID);
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    @Implementation
    protected static String prepareMediaTask(String taskID) {
        return taskDirectory("creek-whatsapp-media-send-v1", taskID);
    }

    @Implementation
    protected static String prepareMediaDownloadTask(String taskID) {
        return taskDirectory("creek-whatsapp-media-download-v1", taskID);
    }

    @Implementation
    protected static synchronized void beginMediaTask(String taskID, long processGeneration) throws Exception {
        if (Integer.valueOf(1).equals(tasks.get(taskID))) throw new Exception("task already running: " + taskID);
        tasks.put(taskID, 1);
    }

    @Implementation
    protected static synchronized void endMediaTask(String taskID) {
        tasks.computeIfPresent(taskID, (id, state) -> state == 1 ? 2 : state);
    }

    @Implementation
    protected static synchronized void cancelMediaTask(String taskID, String reason) {
        tasks.computeIfPresent(taskID, (id, state) -> state == 1 ? 3 : state);
    }

    @Implementation
    protected static synchronized void cancelAllMediaTasks() {
        tasks.replaceAll((id, state) -> state == 1 ? 3 : state);
    }

    @Implementation
    protected static synchronized void retireMediaTasks() {
        tasks.clear(); queries.clear();
    }

    private static void running(String taskID) throws Exception {
        Integer state = tasks.get(taskID);
        if (state == null) throw new Exception("unknown task id: " + taskID);
        if (state != 1) throw new Exception("task not running: " + taskID);
    }

    private static String failure(Exception e) {
        return new JSONObject(Map.of("ok", false, "error", String.valueOf(e.getMessage()))).toString();
    }

    @Implementation
    protected static synchronized String sendVoice(String taskID, String chat, String path, long durationMs, byte[] waveform) {
        try {
            running(taskID);
            File audio = new File(path);
            if (!audio.isFile() || audio.length() == 0) throw new Exception("no voice file at " + path);
            JSONObject sent = send(chat, new JSONObject().put("type", "voice").put("taskId", taskID)
                    .put("durationMs", durationMs).put("waveformBytes", waveform == null ? 0 : waveform.length));
            File stored = new File(beside("media"), sent.getString("id") + ".ogg");
            stored.getParentFile().mkdirs();
            Files.copy(audio.toPath(), stored.toPath());
            return new JSONObject().put("ok", true).put("id", sent.get("id")).put("timestamp", sent.get("timestamp")).toString();
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Implementation
    protected static synchronized String downloadVoice(String taskID, long generation, String rawDirectory, String messageJSON) {
        try {
            running(taskID);
            online();
            String id = new JSONObject(messageJSON).optString("id");
            File media = new File(beside("media"), id + ".ogg");
            if (id.isEmpty() || !media.isFile()) throw new Exception("media not found for message " + id);
            File target = new File(rawDirectory, id + ".ogg");
            target.getParentFile().mkdirs();
            Files.copy(media.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new JSONObject().put("ok", true).put("path", target.getPath()).put("size", target.length()).toString();
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Implementation
    protected static synchronized void beginStateQuery(String taskID, long processGeneration) throws Exception {
        if (!queries.add(taskID)) throw new Exception("query already open: " + taskID);
    }

    @Implementation
    protected static synchronized void endStateQuery(String taskID) {
        queries.remove(taskID);
    }

    /** With recovery, a task this process no longer knows counts as ended when the outbox holds its message. */
    @Implementation
    protected static synchronized long queryState(String taskID, boolean recovery) throws Exception {
        if (!queries.contains(taskID)) throw new Exception("unknown task id: " + taskID);
        Integer state = tasks.get(taskID);
        if (state != null) return state;
        File outbox = db == null ? null : beside("outbox.jsonl");
        if (recovery && outbox != null && outbox.exists())
            for (String line : Files.readAllLines(outbox.toPath()))
                if (taskID.equals(new JSONObject(line).optString("taskId"))) return 2;
        return 0;
    }

    @Implementation
    protected static synchronized void registerSink(EventSink candidate) {
        sink = candidate;
    }

    @Implementation
    protected static synchronized void unregisterSink() {
        sink = null;
    }

    private static void probing(String session) throws Exception {
        if (probe == null || !probe.equals(session)) throw new Exception("PROBE_SESSION_ENDED");
    }

    /** Voice messages in the store: the sent ones in the outbox, whose audio is in media/. */
    private static List<JSONObject> voiceMessages() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        File outbox = beside("outbox.jsonl");
        if (outbox.exists()) for (String line : Files.readAllLines(outbox.toPath())) {
            JSONObject entry = new JSONObject(line);
            if (entry.optString("type").equals("voice")) found.add(entry);
        }
        return found;
    }

    @Implementation
    protected static synchronized void openVoiceProbe(String session) throws Exception {
        paired();
        if (session.isEmpty()) throw new Exception("PROBE_ARGUMENT");
        if (probe != null) throw new Exception("PROBE_SESSION_ENDED");
        probe = session;
    }

    @Implementation
    protected static synchronized String listVoiceProbe(String session) throws Exception {
        probing(session);
        org.json.JSONArray list = new org.json.JSONArray();
        for (JSONObject voice : voiceMessages())
            list.put(new JSONObject().put("chatJID", voice.get("chatJID")).put("messageId", voice.get("id"))
                    .put("timestamp", voice.get("timestamp")).put("durationMs", voice.get("durationMs")));
        return list.toString();
    }

    /** Writes the voice message's audio to the file named by extension (a path, or an extension for a file in the cache). */
    @Implementation
    protected static synchronized String downloadVoiceProbe(String session, String chat, String messageID, String extension, long timeoutMs) throws Exception {
        probing(session);
        deadline(timeoutMs);
        File media = new File(beside("media"), messageID + ".ogg");
        boolean known = false;
        for (JSONObject voice : voiceMessages()) known |= voice.get("id").equals(messageID) && voice.get("chatJID").equals(chat);
        if (!known || !media.isFile()) throw new Exception("PROBE_MESSAGE_NOT_FOUND");
        File target = extension.contains("/") ? new File(extension)
                : new File(new File(Seq.getContext().getCacheDir(), "voice-probe"), messageID + "." + (extension.isEmpty() ? "ogg" : extension));
        target.getParentFile().mkdirs();
        Files.copy(media.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new JSONObject().put("path", target.getPath()).put("size", target.length()).toString();
    }

    /** Ends the probe with that session; an empty session ends any open probe. */
    @Implementation
    protected static synchronized void closeVoiceProbe(String session) {
        if (session.isEmpty() || session.equals(probe)) probe = null;
    }
}
