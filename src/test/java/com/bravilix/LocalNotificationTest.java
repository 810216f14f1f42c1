/*
 * Checks LocalNotification scheduling against Robolectric's alarm and notification shadows. The
 * tests cover the alarm's type and time, replacement under a reused key, the notification
 * NotificationReceiver posts when the alarm fires, clearing by key, and the cached channel list.
 * The channel list is cleared before each test, so no channel cached earlier is assumed.
 */
package com.bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.tallerex.lovelive.schoolidolfestival2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final LibMainActivity game = Robolectric.setupActivity(LibMainActivity.class);
    private final AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshChannels() {
        LocalNotification.ClearChanelList();
    }

    /**
     * Every send uses channel "daily", ticker "tick" and title "Title", and returns the next alarm
     * the shadow holds.
     */
    private ScheduledAlarm send(int day, int key, String text) {
        LocalNotification.SendLocalNotification(day, key, "daily", "tick", "Title", text);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        long now = System.currentTimeMillis();
        ScheduledAlarm alarm = send(0, 7, "old text");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Day 0 should fire about now; the 5 s slack covers the time the calls take.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now) < 5000);
        alarm = send(0, 7, "Text");
        // A second send with key 7 replaces the first alarm, leaving exactly one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        shadowOf(alarms).fireAlarm(alarm);
        // The broadcast from the fired alarm reaches NotificationReceiver only once the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(7);
        // A channel id on the notification shows it was built with the channel extra on this SDK
        // level.
        assertEquals("daily", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("daily"));
        assertEquals("Title", shadowOf(posted).getContentTitle());
        assertEquals("Text", shadowOf(posted).getContentText());
        assertEquals("tick", posted.tickerText);
        assertEquals(R.mipmap.app_icon, posted.getSmallIcon().getResId());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap target is LauncherActivity, read from the intent saved in the content pending
        // intent.
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tomorrowIsADayLaterAndCanBeCleared() {
        long now = System.currentTimeMillis();
        ScheduledAlarm alarm = send(1, 8, "Text");
        // Day 1 should fire about 86,400,000 ms after now.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - DAY) < 5000);
        LocalNotification.ClearNotification(8);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void clearedChannelListMakesTheChannelAgain() {
        send(0, 9, "Text");
        // The channel is deleted behind the cached list's back, so the next send trusts the list
        // and makes no channel. Only after ClearChanelList is it made again.
        notifications.deleteNotificationChannel("daily");
        send(0, 9, "Text");
        assertNull(notifications.getNotificationChannel("daily"));
        LocalNotification.ClearChanelList();
        send(0, 9, "Text");
        assertNotNull(notifications.getNotificationChannel("daily"));
    }
}
