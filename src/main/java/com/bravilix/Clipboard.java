/*
 * Copies text to the system clipboard as a plain-text clip with an empty label, doing nothing when
 * Unity has no current activity or the clipboard service is unavailable.
 */
package com.bravilix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class Clipboard
{
    public static void SetText(String text)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        ClipboardManager manager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            return;
        }

        ClipData clipData = ClipData.newPlainText("", text);
        manager.setPrimaryClip(clipData);
    }
}
