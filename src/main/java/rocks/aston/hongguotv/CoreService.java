/*
 * Keeps the local core running inside a foreground service and publishes where it listens through
 * static state that callers read with endpoint() and startupError(). onStartCommand posts an
 * ongoing notification, enters the foreground, then calls startCore, which creates at most one
 * Core and starts it on a background thread with a fresh random instance id. A successful bind
 * publishes endpoint only if that core is still the current one, and a failure clears core and
 * records startupError. onDestroy clears endpoint and stops the core under the same class lock the
 * start thread uses.
 */
package rocks.aston.hongguotv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.UUID;

import rocks.aston.hongguotv.core.Core;

/** Runs the local core that serves the web UI, as a foreground service. */
public class CoreService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "core";
    /**
     * Null until the start thread publishes a bound core and again after onDestroy; volatile so
     * readers on other threads see the newest value.
     */
    private static volatile CoreEndpoint endpoint;
    private static volatile String startupError;
    /**
     * Guarded by the CoreService.class lock; it stays non-null from startCore until the core fails
     * or is stopped, which keeps repeated start commands from creating a second core.
     */
    private static Core core;

    /** Clears the last startup error before the activity sends a new start. */
    static void prepareStart() {
        startupError = null;
    }

    static CoreEndpoint endpoint() {
        return endpoint;
    }

    static String startupError() {
        return startupError;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist from API 26; older releases build the notification without
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ForegroundServiceHelpers.createNotificationChannel(CHANNEL,
                            getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW));
            builder = ForegroundServiceHelpers.createNotificationBuilder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_core)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_running))
                .setOngoing(true)
                .build();
        // From API 29 the foreground call also carries the data sync service type.
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundServiceHelpers.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Runs on every start command, and returns at once while a core is already held.
        startCore();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and startCore again.
        return START_STICKY;
    }

    private static synchronized void startCore() {
        if (core != null) return;
        Core started = new Core();
        // Set before the thread starts, so a concurrent start or onDestroy already sees this core,
        // and the thread can compare against its own captured reference.
        core = started;
        // A new id for each core, which CoreEndpoint.matches later requires a status reply to
        // carry.
        String instanceId = UUID.randomUUID().toString();
        // The core binds its socket, which must not happen on the main thread.
        new Thread(() -> {
            try {
                int port = started.start(instanceId);
                synchronized (CoreService.class) {
                    if (core == started) endpoint = new CoreEndpoint(port, instanceId);
                    // The service was destroyed while this core was binding, so nothing else
                    // stops it.
                    else started.stop();
                }
            } catch (Exception failure) {
                synchronized (CoreService.class) {
                    // Cleared only if still current, so a later start can retry while a newer core
                    // is left alone.
                    if (core == started) core = null;
                }
                startupError = "本机服务启动失败：" + failure.getMessage();
            }
        }, "hongguo-tv-core").start();
    }

    @Override public void onDestroy() {
        // Shares the start thread's lock: either the thread has already published and the endpoint
        // is cleared here, or it later finds core changed and stops its own core.
        synchronized (CoreService.class) {
            endpoint = null;
            if (core != null) core.stop();
            core = null;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Null means no binding; the service is only started.
        return null;
    }
}
