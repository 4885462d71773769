/*
 * Static wrappers that forward straight to platform constructors and methods for notifications and
 * foreground services, adding no logic of their own.
 */
package rocks.aston.hongguotv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Thin wrappers around notification and foreground-service platform calls. */
public final class ForegroundServiceHelpers {
    public static Notification.Builder createNotificationBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns whatever component the platform reports for the started service.
     */
    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static void noOp() {}

    /**
     * Uses the startForeground overload that also takes a foreground service type.
     */
    public static void startForeground(CoreService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
