/*
 * Posts one notification per blocked call under the id the caller gives. A second call with the
 * same id replaces the earlier notification. From API 26 on, the channel is created on every call
 * before the builder that names it. Below API 26 the builder uses no channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elnoren.R;

/**
 * Singleton that shows the blocked-call notification, on the app's own channel from API 26 on.
 */
public class CallNotifier {

    private static final String CHANNEL_ID = "blocked_calls";

    public static CallNotifier getInstance() {
        return InstanceHolder.get();
    }

    private CallNotifier() {}

    private abstract static class InstanceHolder {
        private static final CallNotifier instance = new CallNotifier();

        static CallNotifier get()
        {
            return instance;
        }
    }

    public void showBlockedCallNotification(Context context, String number, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification that names it is posted. The channel's
            // visible name comes from a string resource.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.blocked_calls_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle(context.getString(R.string.blocked_call_title))
                .setContentText(number);
        // The blocked-call test finds this notification under the number's record id, so the
        // caller passes that id here.
        manager.notify(id, builder.build());
    }
}
