package com.alvoria.phone.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Posts and clears one notification id. On Android O and later the notification goes to the
 * channel given to the constructor, or, when none was given, to a channel named after the ticker.
 * A channel is created on first use, with high importance when sound is asked for.
 */
public class NotifyUtil {
    private final Context context;
    private final int notifyId;
    private final String channelId;
    private final NotificationManager manager;

    public NotifyUtil(Context context, int notifyId) {
        this(context, notifyId, null);
    }

    public NotifyUtil(Context context, int notifyId, String channelId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.notifyId = notifyId;
        this.channelId = channelId;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A notification whose content expands to several lines.
     */
    public void notifyNormalMultiline(PendingIntent intent, int smallIcon, String ticker, String title, String content,
                                      boolean sound, boolean vibrate, boolean lights) {
        NotificationCompat.Builder builder = builder(intent, smallIcon, ticker, sound, vibrate, lights)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        post(builder.build());
    }

    /**
     * A notification drawn by the given remote views, kept on the lock screen and not swiped away;
     * the caller removes it with clear().
     */
    public void notifyCustomView(RemoteViews views, PendingIntent intent, int smallIcon, String ticker,
                                 boolean sound, boolean vibrate, boolean lights) {
        NotificationCompat.Builder builder = builder(intent, smallIcon, ticker, sound, vibrate, lights)
                .setCustomContentView(views)
                .setOngoing(true)
                .setAutoCancel(false);
        post(builder.build());
    }

    public void clear(int id) {
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private NotificationCompat.Builder builder(PendingIntent intent, int smallIcon, String ticker,
                                               boolean sound, boolean vibrate, boolean lights) {
        String channel = !TextUtils.isEmpty(channelId) ? channelId : (TextUtils.isEmpty(ticker) ? "default" : ticker);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(channel) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channel, channel,
                    sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(vibrate);
            notificationChannel.enableLights(lights);
            if (!sound) {
                notificationChannel.setSound(null, null);
            }
            manager.createNotificationChannel(notificationChannel);
        }
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0)
                | (lights ? Notification.DEFAULT_LIGHTS : 0);
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setPriority(sound ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    private void post(Notification notification) {
        if (manager != null) {
            manager.notify(notifyId, notification);
        }
    }
}
