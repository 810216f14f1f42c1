package com.bravilix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final /* synthetic */ class LibMainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void noop() {
    }

    /**
     * NotificationChannel exists only from API 26; callers must check the level first.
     */
    public static /* synthetic */ NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The channel-id Builder constructor also needs API 26.
     */
    public static /* synthetic */ Notification.Builder createBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }
}
