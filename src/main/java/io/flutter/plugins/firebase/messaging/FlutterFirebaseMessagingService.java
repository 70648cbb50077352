/*
 * Intercepts incoming Firebase messaging intents before the Firebase base class processes them.
 * For the receive and direct-boot receive actions it marks the intent's extras with a no-UI flag,
 * logs each step through LogUtilHandler, and then hands the intent to the superclass. Refreshed
 * registration tokens are passed on to the FlutterFirebaseTokenLiveData singleton.
 */
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
  private static final String TAG = "lxk_FLTFireMsgService";
  private static final String ACTION_DIRECT_BOOT_REMOTE_MESSAGE =
          "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT";
  private static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  private static final String GCM_NO_UI_KEY = "gcm.n.noui";

  @Override
  public void handleIntent(Intent intent) {
    String action = intent.getAction();
    LogUtilHandler.getInstance()
            .sendMessage(TAG, "FlutterFirebaseMessagingService——handleIntent action=" + action);
    if (ACTION_REMOTE_INTENT.equals(action)
            || ACTION_DIRECT_BOOT_REMOTE_MESSAGE.equals(action)) {
      // This runs before super.handleIntent, because the superclass handles the intent during that
      // call and the flag must already be in the extras by then. Intents with any other action
      // pass through unchanged.
      suppressSystemTrayNotification(intent);
    }
    super.handleIntent(intent);
  }

  /**
   * 拦截远程推送通知：给 Intent 的 extras 注入 {@code gcm.n.noui=1} 标志位，
   * 让 FCM SDK 跳过系统通知栏展示。
   */
  private void suppressSystemTrayNotification(Intent intent) {
    Bundle extras = intent.getExtras();
    // With no extras there is nothing to mark, so the intent reaches the superclass unmodified.
    if (extras == null) {
      LogUtilHandler.getInstance().sendMessage(TAG, "FlutterFirebaseMessagingService——extras 为空，无法写入 " + GCM_NO_UI_KEY);
      return;
    }
    // Built from the unmodified extras only to supply the message id, the data "type" value and
    // whether a notification payload is present for the log line below.
    RemoteMessage remoteMessage = new RemoteMessage(extras);
    // 复制原 extras 并写入 gcm.n.noui
    Bundle resultExtras = new Bundle(extras);
    resultExtras.putString(GCM_NO_UI_KEY, "1");
    // replaceExtras swaps the extras on the same Intent object that handleIntent then passes to
    // super.handleIntent.
    intent.replaceExtras(resultExtras);
    LogUtilHandler.getInstance().sendMessage(TAG, "FlutterFirebaseMessagingService——已拦截系统通知栏"
            + " " + GCM_NO_UI_KEY + "=1"
            + " messageId=" + remoteMessage.getMessageId()
            + " type=" + remoteMessage.getData().get("type")
            + " hasNotification=" + (remoteMessage.getNotification() != null));
  }

  @Override
  public void onNewToken(String token) {
    FlutterFirebaseTokenLiveData.getInstance().postToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }
}
