package com.bravilix;

import android.app.Activity;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Keeps the game's screen out of screenshots and recordings while the game asks for it.
 */
public class ScreenSecureController
{
    private static Activity s_Activity = null;

    public static void SetSecure( Activity activity, UnityPlayer unityPlayer, boolean isSecure )
    {
        s_Activity = activity;
        if( isSecure ){
            activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );
        } else {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
        }
    }

    /**
     * Clears the flag on the activity last given and lets it go.
     */
    public static void Dispose()
    {
        final Activity activity = s_Activity;
        s_Activity = null;
        if( activity != null ){
            activity.runOnUiThread( new Runnable(){
                @Override
                public void run() {
                    activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
                }
            });
        }
    }
}
