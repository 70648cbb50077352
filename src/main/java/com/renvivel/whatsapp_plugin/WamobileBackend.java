/*
 * Implements GoBackend by mapping plugin operation names to static Wamobile calls. Arguments come
 * as a loosely typed map. String fields fall back to "" when missing or not a String. Numbers read
 * through generation must be positive Integer or Long values, or the call fails with
 * IllegalArgumentException before reaching Go. Action operations return null, queries return Go's
 * value, and unknown names return NOT_IMPLEMENTED. initialize passes the Context to Seq.
 */
package com.renvivel.whatsapp_plugin;

import android.content.Context;

import com.renvivel.whatsapp.wamobile.EventSink;
import com.renvivel.whatsapp.wamobile.Wamobile;

import go.Seq;

import java.util.Map;

final class WamobileBackend implements GoBackend {
  /**
   * Adapter currently registered with Wamobile; null after unregisterSink.
   */
  private EventSink sink;

  @Override public void initialize(Context context) {
    Seq.setContext(context);
  }

  @Override public void registerSink(JsonSink candidate) {
    // The method reference wraps the JsonSink as an EventSink, so each Go event string reaches
    // candidate.onEvent unchanged.
    sink = candidate::onEvent;
    Wamobile.registerSink(sink);
  }

  @Override public void unregisterSink() {
    // Go is told to unregister first, and only then is the Java reference dropped.
    Wamobile.unregisterSink();
    sink = null;
  }

  @Override public void disconnect() {
    Wamobile.disconnect();
  }

  private static String string(Map<String, Object> arguments, String key) {
    var value = arguments.get(key);
    // Missing keys, null values and non-strings all become "", so Go never receives null from this
    // helper.
    return value instanceof String ? (String) value : "";
  }

  /**
   * Accepts only boxed Integer or Long; 5 gives 5L, 0 or -3 throw, and 2.0 or "5" throw even
   * though they look numeric.
   */
  private static long generation(Map<String, Object> arguments, String key) {
    var value = arguments.get(key);
    if (!(value instanceof Integer) && !(value instanceof Long))
      throw new IllegalArgumentException(key + " must be a positive integer");
    var number = ((Number) value).longValue();
    if (number <= 0) throw new IllegalArgumentException(key + " must be a positive integer");
    return number;
  }

  /**
   * Arms written as a bare expression run for their effect and fall through to return null; arms
   * with a block return their own value.
   */
  @Override public Object call(String op, Map<String, Object> args) throws Exception {
    switch (op) {
      case "start" -> Wamobile.start(string(args, "dbPath"));
      case "disconnect" -> Wamobile.disconnect();
      case "isConnected" -> {
        return Wamobile.isConnected();
      }
      case "isLoggedIn" -> {
        return Wamobile.isLoggedIn();
      }
      case "isPaired" -> {
        return Wamobile.isPaired();
      }
      case "selfInfo" -> {
        return Wamobile.selfInfo();
      }
      case "currentUnconfirmed" -> {
        return Wamobile.currentUnconfirmed();
      }
      // Both values are checked before Go is called, and the first bad key is the one reported.
      case "confirmCurrentLogin" -> Wamobile.confirmCurrentLogin(
          generation(args, "clientEpoch"), generation(args, "qrRound"));
      case "resetUnconfirmed" -> Wamobile.resetUnconfirmed(
          generation(args, "clientEpoch"), generation(args, "qrRound"));
      case "loginWithQR" -> Wamobile.loginWithQR();
      case "submitPasskeyAssertion" -> Wamobile.submitPasskeyAssertion(string(args, "json"));
      case "confirmPasskey" -> Wamobile.confirmPasskey();
      case "setProxyURL" -> Wamobile.setProxyURL(string(args, "url"));
      case "connect" -> Wamobile.connect();
      case "isSameUser" -> {
        return Wamobile.isSameUser(string(args, "login"));
      }
      case "logout" -> Wamobile.logout();
      case "getContacts" -> {
        return Wamobile.getContacts();
      }
      case "resolveAlternateJid" -> {
        return Wamobile.resolveAlternateJID(string(args, "chatJID"));
      }
      // The presence of timeoutMs, not its value, picks the timeout variant; a null timeoutMs
      // throws NullPointerException and a non-number throws ClassCastException, both before Go is
      // reached.
      case "sendText" -> {
        if (args.containsKey("timeoutMs"))
          return Wamobile.sendTextWithTimeout(string(args, "chatJID"), string(args, "text"),
              ((Number) args.get("timeoutMs")).longValue());
        return Wamobile.sendText(string(args, "chatJID"), string(args, "text"));
      }
      case "sendTextResult" -> {
        if (args.containsKey("timeoutMs"))
          return Wamobile.sendTextResultWithTimeout(string(args, "chatJID"),
              string(args, "text"), ((Number) args.get("timeoutMs")).longValue());
        return Wamobile.sendTextResult(string(args, "chatJID"), string(args, "text"));
      }
      case "mediaPrepare" -> {
        return Wamobile.prepareMediaTask(string(args, "taskId"));
      }
      case "mediaPrepareDownload" -> {
        return Wamobile.prepareMediaDownloadTask(string(args, "taskId"));
      }
      // The deadlineUnixMs argument becomes Wamobile's processGeneration and must be positive.
      case "mediaBegin" -> Wamobile.beginMediaTask(
          string(args, "taskId"), generation(args, "deadlineUnixMs"));
      case "retire" -> Wamobile.retireMediaTasks();
      // Accepted but does nothing and returns null, unlike an unknown name, which returns
      // NOT_IMPLEMENTED.
      case "mediaStage" -> {}
      case "mediaEnd" -> Wamobile.endMediaTask(string(args, "taskId"));
      case "mediaCancel" -> Wamobile.cancelMediaTask(
          string(args, "taskId"), string(args, "causeCode"));
      case "cancelAll" -> Wamobile.cancelAllMediaTasks();
      // frames fills durationMs and must be positive; waveform is cast directly, so a non-byte[]
      // value throws ClassCastException and a missing one passes null.
      case "sendVoice" -> {
        return Wamobile.sendVoice(string(args, "taskId"), string(args, "chatJID"),
            string(args, "path"), generation(args, "frames"),
            (byte[]) args.get("waveform"));
      }
      // Keys map by position: version to generation, audio to rawDirectory, path to messageJSON.
      case "downloadVoice" -> {
        return Wamobile.downloadVoice(string(args, "taskId"), generation(args, "version"),
            string(args, "audio"), string(args, "path"));
      }
      // Returns true as an explicit success value; a failure comes back as an exception instead.
      case "beginStateQuery" -> {
        Wamobile.beginStateQuery(string(args, "taskId"), generation(args, "deadlineUnixMs"));
        return true;
      }
      // recover counts only when it is Boolean.TRUE; the long state is narrowed by a plain cast
      // that keeps its low 32 bits.
      case "queryState" -> {
        return (int) Wamobile.queryState(string(args, "taskId"),
            Boolean.TRUE.equals(args.get("recover")));
      }
      case "endStateQuery" -> Wamobile.endStateQuery(string(args, "taskId"));
      case "voiceProbeOpen" -> Wamobile.openVoiceProbe(string(args, "session"));
      case "voiceProbeList" -> {
        return Wamobile.listVoiceProbe(string(args, "session"));
      }
      // messageId fills messageID, path fills extension, and deadlineUnixMs fills timeoutMs, which
      // must be positive.
      case "voiceProbeDownload" -> {
        return Wamobile.downloadVoiceProbe(string(args, "session"), string(args, "chatJID"),
            string(args, "messageId"), string(args, "path"),
            generation(args, "deadlineUnixMs"));
      }
      case "voiceProbeClose" -> Wamobile.closeVoiceProbe(string(args, "session"));
      case "refreshQR" -> Wamobile.refreshQR();
      case "checkActive" -> Wamobile.checkActive();
      default -> {
        return NOT_IMPLEMENTED;
      }
    }
    return null;
  }
}
