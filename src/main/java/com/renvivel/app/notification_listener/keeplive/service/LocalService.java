/*
 * Runs a service that promotes itself to the foreground with an ongoing notification when it is
 * created. On each start command it binds to RemoteService, so it learns when RemoteService goes
 * away. When that binding disconnects, the connection tries to start RemoteService again through
 * ForegroundServiceHelper. Clients that bind get a KeepLiveServer binder whose getName answers
 * LocalService. Milestones and failures go to logcat and to KeepLiveLog's daily file.
 */
package com.renvivel.app.notification_listener.keeplive.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class LocalService extends Service {
    /**
     * Set in init during onCreate, which the system runs before it can call onBind.
     */
    private LocalBinder mLocalBinder;
    /**
     * Notification id passed to startForeground; it must be nonzero, because startForeground
     * rejects 0.
     */
    public static final int ID_NOTIFICATION = 333;

    /**
     * One connection object, created once in init and reused for every bind in onStartCommand.
     */
    private ServiceConnection conn;

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init runs before the creation log, so the notification and binder exist before anything
        // is written.
        init();

        Log.w("lxk", "LocalService--onCreate");
        KeepLiveLog.saveLog("LocalService--onCreate", this);
    }

    /**
     * 初始化数据 及 启动前台服务
     */
    private void init() {
        Log.w("lxk", "LocalService--init");
        
        // 前台服务启动失败时停止服务
        try {
            String channelId = getPackageName();
            // The channel id is the package name. Creating a channel whose id already exists does
            // not add a second one, so repeated onCreate calls reuse it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager no channel is made and startForeground is skipped, so
            // the service carries on as an ordinary started service.
            if (notificationManager != null) {
            String channelName = getApplicationName();
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);//不发出声音
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);

            //  设置服务 通知信息
            int appIcon = getApplicationInfo().icon;
            // An icon id of 0 means the app has no icon, and then setSmallIcon is skipped.
            if (appIcon != 0) {
                builder.setSmallIcon(appIcon);
            }
            builder.setOngoing(true);
                builder.setContentTitle(channelName + " Running");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);//设置优先级高

            // 服务前台化
            startForeground(ID_NOTIFICATION, builder.build());
            }
        } catch (Exception e) {
            // A failed foreground start only requests a stop. Execution still goes on below to
            // create the connection and binder.
            Log.e("LocalService", "Failed to start foreground service: " + e.getMessage());
            KeepLiveLog.saveLog("LocalService前台服务启动失败: " + e.getMessage(), this);
            try {
                stopSelf();
            } catch (Exception stopEx) {
                Log.e("LocalService", "Failed to stop service: " + stopEx.getMessage());
            }
        }

        // 1.守护进程的服务连接
        if (conn == null) {
            conn = new LocalServiceConnection();
        }

        // 2.IPC通信
        mLocalBinder = new LocalBinder();
    }

    /**
     * Returns an empty string when the package lookup fails. The channel name is then empty and
     * the notification title becomes " Running".
     */
    public String getApplicationName() {
        String packageName = getPackageName();
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("lxk", "LocalService启动onStartCommand");
        KeepLiveLog.saveLog("LocalService启动onStartCommand", this);

        // 安全的绑定守护进程，增强错误处理
        try {
            // BIND_AUTO_CREATE creates RemoteService if it is not running. Because this runs on
            // every start command, each start issues another bind with the same connection.
            boolean result = ForegroundServiceHelper.bindServiceSafely(
                this, RemoteService.class, conn, BIND_AUTO_CREATE);
            
            if (result) {
                KeepLiveLog.saveLog("LocalService绑定RemoteService成功", this);
            } else {
                KeepLiveLog.saveLog("LocalService绑定RemoteService失败", this);
            }
        } catch (Exception e) {
            Log.e("LocalService", "Failed to bind RemoteService: " + e.getMessage());
            KeepLiveLog.saveLog("LocalService绑定RemoteService异常: " + e.getMessage(), this);
        }

        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again, possibly with a null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KeepLiveLog.saveLog("LocalService onDestroy ", this);
        // One unbind releases every bind made with conn; it throws when none was made.
        try {
            unbindService(conn);
        } catch (Exception e) {
            Log.e("LocalService", "Failed to unbind RemoteService: " + e.getMessage());
        }
    }

    /**
     * The binder passed to onServiceConnected is ignored. Connect and binding death are only
     * logged, and all restart work happens on disconnect.
     */
    class LocalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            KeepLiveLog.saveLog("RemoteService onServiceConnected", LocalService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // This fires when RemoteService's process dies while bound, and the binding itself
            // remains. The explicit restart below falls back to a plain startService when the
            // helper judges that a foreground start is not allowed.
            KeepLiveLog.saveLog("RemoteService onServiceDisconnected", LocalService.this);

            // 安全的重启守护进程，防止被杀掉
            try {
                KeepLiveLog.saveLog("服务断开连接(LocalService)，尝试重启RemoteService", LocalService.this);
                
                // 使用安全的前台服务启动方法
                boolean started = ForegroundServiceHelper.startForegroundServiceSafely(
                    LocalService.this, RemoteService.class);
                
                if (started) {
                    KeepLiveLog.saveLog("RemoteService重启成功", LocalService.this);
                } else {
                    KeepLiveLog.saveLog("RemoteService重启失败", LocalService.this);
                }
            } catch (Exception e) {
                Log.e("LocalService", "Failed to restart RemoteService: " + e.getMessage());
                KeepLiveLog.saveLog("重启RemoteService异常: " + e.getMessage(), LocalService.this);
                e.printStackTrace();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // After a binding dies it no longer reconnects on its own, and here the event is only
            // logged.
            KeepLiveLog.saveLog("RemoteService onBindingDied ", LocalService.this);
        }
    }

    /**
     * Binder returned from onBind; same-process callers get this object back from asInterface,
     * while others reach it through a Proxy.
     */
    static class LocalBinder extends KeepLiveServer.Stub {
        @Override
        public String getName() {
            return "LocalService";
        }
    }
}
