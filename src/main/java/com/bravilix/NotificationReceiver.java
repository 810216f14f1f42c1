/*
 * Turns the extras of a fired alarm intent into a posted notification. On Android O and later the
 * builder comes from LibMainActivity.createBuilder with the channel id extra, and before O it is a
 * plain builder. The ticker, title and text are then filled from the same extras, and the
 * notification is posted under the intent's key.
 */
package com.bravilix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tallerex.lovelive.schoolidolfestival2.R;

/**
 * Posts the notification that LocalNotification scheduled when its alarm fires. A tap opens the
 * app.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The key serves as both the pending intent's request code and the notification id, so a
        // later alarm with the same key replaces the shown notification. A missing extra gives 0.
        int primary_key = intent.getIntExtra( LocalNotification.PRIMARY_KEY, 0 );

        Notification.Builder builder;
        // From O on a notification needs a channel, so only this branch reads the channel id
        // extra.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            builder = LibMainActivity.createBuilder(
                context, intent.getStringExtra( LocalNotification.CHANEL_ID ) );
        } else {
            builder = new Notification.Builder( context );
        }

        Intent launchIntent = new Intent( context, LauncherActivity.class );
        // FLAG_UPDATE_CURRENT makes a reused key carry the current launch intent, and
        // FLAG_IMMUTABLE is required for pending intents on recent Android targets.
        PendingIntent contentIntent = PendingIntent.getActivity( context, primary_key, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // Auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon( R.mipmap.app_icon )
            .setTicker( intent.getStringExtra( LocalNotification.TICKER ) )
            .setContentTitle( intent.getStringExtra( LocalNotification.CONTENT_TITLE ) )
            .setContentText( intent.getStringExtra( LocalNotification.CONTENT_TEXT ) )
            .setContentIntent( contentIntent )
            .setAutoCancel( true );

        NotificationManager notificationManager =
            (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify( primary_key, builder.build() );
    }
}
