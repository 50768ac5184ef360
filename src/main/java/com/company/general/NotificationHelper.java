/*
 * Shows and updates a single ongoing, minimum-priority notification for download status. init sets
 * up channel "1" on Android O and later, plus a builder on that channel. The update methods change
 * the text or the progress bar and repost under the same id, and cancelNotification removes the
 * notification. init must run first, since the other methods use the fields it sets.
 */
package com.company.general;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationHelper {
    public Activity activity;
    public NotificationCompat.Builder builder;
    public NotificationManager notificationManager;
    public String channelName;
    public int notificationId;

    private void init(Activity activity, String channelName) {
        this.activity = activity;
        this.notificationId = 1;
        this.channelName = channelName;
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // 必须添加channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            // The channel id must match the "1" given to the builder below; on O and later a
            // notification posted to a channel that does not exist is not shown.
            NotificationChannel mChannel = new NotificationChannel("1", this.channelName, importance);
            this.notificationManager.createNotificationChannel(mChannel);
        }

        this.builder = new NotificationCompat.Builder(this.activity, "1");
        builder.setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(activity.getResources().getString(R.string.download_title))
                .setContentText(activity.getResources().getString(R.string.download_text))
                .setSmallIcon(net.brivevel.R.mipmap.ic_launcher);
    }

    /**
     * setProgress takes max first, and false gives a determinate bar. Reusing notificationId
     * replaces the existing notification rather than adding another.
     */
    private void updateProgress(String text, int progress, int max) {
        builder.setContentText(text)
                .setProgress(max, progress, false);
        notificationManager.notify(notificationId, builder.build());
    }

    private void updateText(String text) {
        builder.setContentText(text);
        notificationManager.notify(notificationId, builder.build());
    }

    private void cancelNotification() {
        notificationManager.cancel(notificationId);
    }

}
