/*
 * Builds and posts the reminder when the broadcast arrives. The app label serves as both the title
 * and the channel name, and a PendingIntent leads back to the menu. The notification id is fixed,
 * so a later reminder replaces one still showing instead of adding a second.
 */
package com.dralavia.waterpipespuzzle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the reminder alarm MainMenu arms (action com.dralavia.waterpipespuzzle.notification)
 * and posts notification 11101001. Tapping it opens MainMenu with the isfromnotification extra,
 * which pays the 40-coin bonus; MainMenu then cancels the notification.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "com.dralavia.waterpipespuzzle.notification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service nothing can be posted, so the broadcast is dropped
        // quietly.
        if (manager == null)
        {
            return;
        }
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Intent menuIntent = new Intent(context, MainMenu.class);
        menuIntent.putExtra("com.dralavia.waterpipespuzzle.isfromnotification", true);
        // NEW_TASK is needed because a receiver's context has no activity task to start into, and
        // CLEAR_TOP brings an existing menu to the front instead of stacking another.
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time, and apps targeting Android 12 or later must state a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, menuIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        // From Android 8 a notification needs a channel to be shown, and creating a channel that
        // already exists with this id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.coin_image)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.youhavegot) + " " + 40 + " " + context.getString(R.string.coins))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(11101001, builder.build());
    }
}
