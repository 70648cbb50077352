/*
 * The keep-alive partner of LocalService, run in its own ":remote" process. It stays in the
 * foreground, binds back to LocalService on each start command, and restarts LocalService when that
 * binding disconnects. Clients that bind get a KeepLiveServer binder whose getName answers
 * RemoteService.
 */
package com.renvivel.app.notification_listener.keeplive.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RemoteService extends Service {
    public static final int ID_NOTIFICATION = 334;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            KeepLiveLog.saveLog("LocalService onServiceConnected", RemoteService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            KeepLiveLog.saveLog("服务断开连接(RemoteService)，尝试重启LocalService", RemoteService.this);
            ForegroundServiceHelper.startForegroundServiceSafely(RemoteService.this, LocalService.class);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            String channelId = getPackageName();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setOngoing(true);
            if (getApplicationInfo().icon != 0) {
                builder.setSmallIcon(getApplicationInfo().icon);
            }
            startForeground(ID_NOTIFICATION, builder.build());
        } catch (Exception e) {
            KeepLiveLog.saveLog("RemoteService前台服务启动失败: " + e.getMessage(), this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundServiceHelper.bindServiceSafely(this, LocalService.class, conn, BIND_AUTO_CREATE);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new KeepLiveServer.Stub() {
            @Override
            public String getName() {
                return "RemoteService";
            }
        };
    }
}
