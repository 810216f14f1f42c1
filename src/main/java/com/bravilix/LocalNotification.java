/*
 * Schedules and cancels local notifications from Unity through AlarmManager broadcasts to
 * NotificationReceiver. SendLocalNotification first ensures a channel exists for the given id,
 * then packs the key, day count, channel id and texts into the alarm intent that
 * NotificationReceiver gets when the alarm fires. The primary key doubles as the PendingIntent
 * request code, which is how ClearNotification finds the same alarm. m_ChanelList remembers which
 * channel ids this process has already created.
 */
package com.bravilix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocalNotification
{
    /**
     * Extra keys shared with NotificationReceiver, which reads the scheduled values back from the
     * alarm intent.
     */
    public static final String PRIMARY_KEY = "PRIMARY_KEY";
    public static final String TIME = "TIME";
    public static final String CHANEL_ID = "CHANEL_ID";
    public static final String TICKER = "TICKER";
    public static final String CONTENT_TITLE = "CONTENT_TITLE";
    public static final String CONTENT_TEXT = "CONTENT_TEXT";
    private static final String CHANNEL_NAME = "通知設定";

    /**
     * Channel ids created by SetChanel in this process; ClearChanelList sets it to null and
     * SetChanel recreates it.
     */
    private static List<String> m_ChanelList = new ArrayList<>();

    public static void SendLocalNotification(
        int day,
        int primary_key,
        String chanel_id,
        String ticker,
        String content_title,
        String content_text
    )
    {
        Activity act = UnityPlayer.currentActivity;
        Context context = act.getApplicationContext();

        SetChanel( chanel_id );

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( System.currentTimeMillis());
        // Calendar.DATE moves by whole days at the same clock time, so day 1 fires one day from
        // now and day 0 fires at the current time.
        calendar.add(Calendar.DATE, day);

        Intent alarmIntent = new Intent( context, NotificationReceiver.class );
        alarmIntent.putExtra(PRIMARY_KEY, primary_key);
        alarmIntent.putExtra(TIME, day);
        alarmIntent.putExtra(CHANEL_ID, chanel_id);
        alarmIntent.putExtra( TICKER, ticker );
        alarmIntent.putExtra( CONTENT_TITLE, content_title );
        alarmIntent.putExtra( CONTENT_TEXT, content_text );

        // Scheduling again with the same primary_key yields an equal PendingIntent, so
        // FLAG_UPDATE_CURRENT refreshes its extras and AlarmManager replaces the earlier alarm
        // instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primary_key, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        AlarmManager alarmManager = (AlarmManager)act.getSystemService( Context.ALARM_SERVICE );

        // RTC_WAKEUP wakes the device at the wall-clock time, and on API 26+ setAndAllowWhileIdle
        // also lets the alarm fire while the device is idle.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pendingIntent
            );
        }
        else
        {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pendingIntent
            );
        }
    }

    /**
     * Creates each channel id once per process on API 26+, where the list check avoids repeated
     * createNotificationChannel calls; below that, channels do not exist and nothing is done.
     */
    private static void SetChanel( String chanel_id )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            if( m_ChanelList == null )
            {
                m_ChanelList = new ArrayList<>();
            }

            if( !m_ChanelList.contains( chanel_id ) )
            {
                m_ChanelList.add(chanel_id);

                Activity act = UnityPlayer.currentActivity;
                Context context = act.getApplicationContext();

                // Every channel gets the same name and high importance; the settings below are
                // applied before creation, since after that the channel's behaviour is under user
                // control.
                final NotificationChannel notificationChannel = new NotificationChannel(
                    chanel_id,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                );

                notificationChannel.enableVibration( true );
                notificationChannel.enableLights( true );
                notificationChannel.setShowBadge( true );
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
                notificationManager.createNotificationChannel( notificationChannel );
            }
        }
    }

    public static void ClearNotification( int id )
    {
        Activity act = UnityPlayer.currentActivity;
        Context context = act.getApplicationContext();

        // The intent carries no extras, but PendingIntent matching ignores extras, so with the
        // same request code it resolves to the alarm scheduled under that primary key.
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Besides removing the alarm, this cancels the PendingIntent itself.
        pendingIntent.cancel();
    }

    /**
     * Forgets created channels so the next SetChanel calls create them again; channels already
     * registered with the system stay in place.
     */
    public static void ClearChanelList()
    {
        if( m_ChanelList != null )
        {
            m_ChanelList.clear();
        }
        m_ChanelList = null;

    }

}
