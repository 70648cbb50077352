/*
 * Contract the plugin uses: give it a Context, register one JSON event sink, disconnect, and
 * dispatch named operations with map arguments.
 */
package com.renvivel.whatsapp_plugin;

import android.content.Context;

import java.util.Map;

/** Seam between the plugin's call handling and the Go backend. */
interface GoBackend {
  interface JsonSink {
    void onEvent(String eventJson);
  }

  /**
   * Sentinel that call returns for an operation name it does not know; compare it by identity.
   */
  Object NOT_IMPLEMENTED = new Object();

  void initialize(Context context);

  void registerSink(JsonSink sink);

  void unregisterSink();

  void disconnect();

  Object call(String operation, Map<String, Object> arguments) throws Exception;
}
