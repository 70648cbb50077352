/*
 * Writes network diagnostics as key=value text to a recorder supplied by the caller: one app and
 * platform line on start, then one line each time the default network's capabilities change or the
 * network is lost. A single AtomicLong numbers each network-path line, including the first
 * snapshot taken in start, so records can be ordered. start always calls stop first, so at most
 * one callback from this instance stays registered. stop can be called again and again, and start
 * also uses it to clean up after a failed registration.
 */
package com.renvivel.whatsapp_plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

final class ConnectionDiagnostics {
    private final ConnectivityManager manager;
    /**
     * Rises once for each snapshot and each loss event and is never reset, so numbers keep rising
     * across restarts of the same instance.
     */
    private final AtomicLong generation = new AtomicLong();
    private final BiConsumer<String, String> record;
    /**
     * Set in start just before registration and cleared by stop; null whenever no callback is
     * held.
     */
    private ConnectivityManager.NetworkCallback callback;

    ConnectionDiagnostics(Context context, BiConsumer<String, String> recorder) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        record = recorder;
    }

    void start(Context context) {
        // Drops any callback from an earlier start so a restart never leaves two callbacks
        // recording.
        stop();
        var version = "unknown";
        var build = "unknown";
        // Any lookup failure leaves both values as "unknown"; a null versionName prints as "null".
        try {
            var info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            build = Long.toString(info.getLongVersionCode());
        } catch (Exception ignored) {
        }
        record.accept(
                "native-diagnostics",
                "platform=android diagnosticBuild=qr-network-v4 appVersion=" + version +
                        " appBuild=" + build + " api=" + Build.VERSION.SDK_INT);
        // With no ConnectivityManager no callback is created, so a later stop does nothing.
        if (manager == null) {
            record.accept("network-path", "result=unavailable");
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                snapshot(capabilities);
            }

            @Override public void onLost(Network network) {
                record.accept("network-path", "networkGeneration=" +
                        generation.incrementAndGet() + " event=lost");
            }
        };
        // The explicit snapshot records the current state right away; if getActiveNetwork returns
        // no network, snapshot gets null and logs status=unavailable.
        try {
            manager.registerDefaultNetworkCallback(callback);
            snapshot(manager.getNetworkCapabilities(manager.getActiveNetwork()));
        } catch (RuntimeException error) {
            record.accept("network-path", "result=unavailable errorType=" +
                    error.getClass().getSimpleName());
            stop();
        }
    }

    /**
     * Draws the next generation number even when capabilities are null, so every line has its own
     * number; on a fresh instance the first snapshot is 1 and a following loss is 2.
     */
    private void snapshot(NetworkCapabilities capabilities) {
        var prefix = "networkGeneration=" + generation.incrementAndGet();
        if (capabilities == null) {
            record.accept("network-path", prefix + " status=unavailable");
            return;
        }
        // whatsappReachability is always written as unknown; this class runs no reachability
        // check.
        record.accept(
                "network-path",
                prefix +
                        " wifi=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) +
                        " cellular=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) +
                        " vpnTransport=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) +
                        " validated=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) +
                        " whatsappReachability=unknown");
    }

    /**
     * Unregister errors, such as IllegalArgumentException for a callback that was never
     * registered, are swallowed, and the field is cleared in every case.
     */
    void stop() {
        if (callback != null && manager != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        callback = null;
    }
}
