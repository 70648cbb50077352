/*
 * The runner's device side of services (not part of the app; the runner's Session alone uses it):
 * Robolectric only records the services that the app starts, binds or stops. This shadow of
 * ContextImpl also runs the app's own services through their lifecycle as the device does
 * (create, onStartCommand, onBind and onServiceConnected, onUnbind, onDestroy; a service ends once
 * it is neither started nor bound), lists them where ActivityManager.getRunningServices reads
 * them, and runs the jobs that the app schedules when they are due on the runner's clock (a
 * periodic job at the end of each period).
 */
package com.belvevik.host;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceServices extends ShadowContextImpl {
    static final class Running {
        ServiceController<? extends Service> controller;
        ServiceInfo info;
        boolean started;
        int startId;
        IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    static final Map<Integer, Long> jobsDue = new HashMap<>();

    /** The app's own service that the intent names, or null. */
    private static ServiceInfo own(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        return resolved == null || resolved.serviceInfo == null || !resolved.serviceInfo.packageName.equals(app.getPackageName())
                ? null : resolved.serviceInfo;
    }

    private static void later(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static String name(ServiceInfo info) {
        return info.name.substring(info.name.lastIndexOf('.') + 1);
    }

    private static Running create(ServiceInfo info, Intent intent) {
        ComponentName component = new ComponentName(info.packageName, info.name);
        Running service = running.get(component);
        if (service != null) return service;
        service = new Running();
        service.info = info;
        try {
            service.controller = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Listed before onCreate, which may run what the service posts.
        running.put(component, service);
        System.out.println("device service " + name(info) + " created in process " + info.processName);
        service.controller.create();
        list();
        return service;
    }

    /** Ends a service that is neither started nor bound any more. */
    private static void end(Running service) {
        if (service.started || !service.connections.isEmpty()) return;
        service.controller.destroy();
        running.remove(new ComponentName(service.info.packageName, service.info.name));
        System.out.println("device service " + name(service.info) + " destroyed");
        list();
    }

    /** What ActivityManager.getRunningServices answers. */
    private static void list() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (Map.Entry<ComponentName, Running> entry : running.entrySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = entry.getKey();
            info.process = entry.getValue().info.processName;
            info.pid = Process.myPid();
            info.started = entry.getValue().started;
            info.clientCount = entry.getValue().connections.size();
            info.foreground = Shadows.shadowOf(entry.getValue().controller.get()).getLastForegroundNotification() != null;
            services.add(info);
        }
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    private static void start(Intent intent) {
        ServiceInfo info = own(intent);
        if (info == null) return;
        later(() -> {
            Running service = create(info, intent);
            service.started = true;
            service.controller.get().onStartCommand(intent, 0, ++service.startId);
            Notification shown = Shadows.shadowOf(service.controller.get()).getLastForegroundNotification();
            System.out.println("device service " + name(info) + " started" + (shown == null ? ""
                    : " in the foreground: notification \"" + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\""));
            if (Shadows.shadowOf(service.controller.get()).isStoppedBySelf()) {
                service.started = false;
                end(service);
            }
            list();
        });
    }

    /** startForegroundService comes here too. */
    @Implementation
    protected ComponentName startService(Intent intent) {
        start(intent);
        return super.startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ServiceInfo info = own(intent);
        Running service = info == null ? null : running.get(new ComponentName(info.packageName, info.name));
        if (service == null) return super.stopService(intent);
        later(() -> {
            service.started = false;
            end(service);
        });
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceInfo info = own(intent);
        if (info == null) return super.bindService(intent, connection, flags);
        later(() -> {
            if (bindings.containsKey(connection)) return;
            ComponentName component = new ComponentName(info.packageName, info.name);
            if (!running.containsKey(component) && (flags & Context.BIND_AUTO_CREATE) == 0) return;
            Running service = create(info, intent);
            if (service.binder == null) service.binder = service.controller.get().onBind(intent);
            service.connections.add(connection);
            bindings.put(connection, component);
            System.out.println("device service " + name(info) + " bound");
            list();
            connection.onServiceConnected(component, service.binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        ComponentName component = bindings.remove(connection);
        if (component == null) { super.unbindService(connection); return; }
        later(() -> {
            Running service = running.get(component);
            if (service == null) return;
            service.connections.remove(connection);
            if (service.connections.isEmpty()) service.controller.get().onUnbind(null);
            end(service);
        });
    }

    /** Runs each scheduled job that is due: a periodic one at the end of each period, another after its minimum latency. */
    static void runDueJobs() {
        Context app = RuntimeEnvironment.getApplication();
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            long due = jobsDue.computeIfAbsent(job.getId(), id -> now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
            if (now < due) continue;
            ServiceInfo info = own(new Intent().setComponent(job.getService()));
            if (info == null) continue;
            if (job.isPeriodic()) jobsDue.put(job.getId(), due + job.getIntervalMillis());
            else { jobsDue.remove(job.getId()); app.getSystemService(JobScheduler.class).cancel(job.getId()); }
            Running service = create(info, new Intent().setComponent(job.getService()));
            System.out.println("device job " + job.getId() + " -> " + name(info) + " onStartJob");
            service.connections.add(null);
            boolean ongoing = ((JobService) service.controller.get()).onStartJob(null);
            if (!ongoing) { service.connections.remove(null); end(service); }
        }
    }
}
