/*
 * Unity player activity that gives the game Android helpers: SDK version queries, runtime
 * permission checks and requests, quitting, a secure-screen switch, and notification channel and
 * builder factories. It installs Hook before the player starts. It forwards activity results,
 * permission results, system UI visibility changes and focus changes to a single
 * LibMainActivityListener. The listener lasts from the first SetListener call until onDestroy
 * clears it, and each forward checks it for null. Several helpers act on
 * UnityPlayer.currentActivity rather than on this instance.
 */
package com.bravilix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.Hook;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.talveren.gamelib.ggllibraryunity.UnityPluginPayment;

public class LibMainActivity extends UnityPlayerActivity
{
    private LibMainActivityListener m_Listener = null;

    public static int GetSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static int GetTargetSdkVersion()
    {
        return UnityPlayer.currentActivity.getApplicationInfo().targetSdkVersion;
    }

    private void ReleaseListener()
    {
        m_Listener = null;
    }

    private void SecureDispose()
    {
        ScreenSecureController.Dispose();
    }

    private void SetOnSystemUiVisibilityChangeListener()
    {
        // The anonymous listener reads m_Listener on each event, so a listener set later still
        // receives events.
        mUnityPlayer.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener(){
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if( m_Listener != null ){
                    m_Listener.onSystemUiVisibilityChange(visibility);
                }
            }
        });
    }

    private void SetSecure(final boolean isSecure)
    {
        // _SetSecure is posted to the UI thread, so SetSecure can be called from any thread.
        this.runOnUiThread( new Runnable(){
            @Override
            public void run() {
                _SetSecure(isSecure);
            }
        });
    }

    private void _RequestPermission( final String permission_name )
    {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread( new Runnable(){
            @Override
            public void run() {
                // Uses request code 0; the result arrives in onRequestPermissionsResult.
                activity.requestPermissions( new String[]{ permission_name }, 0 );
            }
        });
    }

    private void _SetSecure(final boolean isSecure)
    {
        ScreenSecureController.SetSecure(this, mUnityPlayer, isSecure);
    }

    /**
     * Finishes the current activity and then moves its task to the back.
     */
    public void ApplicationQuit()
    {
        Activity activity = UnityPlayer.currentActivity;
        activity.finish();
        activity.moveTaskToBack(true);
    }

    public boolean HasPermission( String permission_name )
    {
        // Below API 23 there are no runtime permissions, so any permission counts as granted.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            return _HasPermission( permission_name );
        }
        return true;
    }

    public void RequestPermission( String permission_name )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            _RequestPermission( permission_name );
        }
    }

    public boolean _HasPermission( final String permission_name )
    {
        final Activity activity = UnityPlayer.currentActivity;

        return activity.checkSelfPermission( permission_name ) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean _ShouldShowRequestPermission( final String permission_name )
    {
        final Activity activity = UnityPlayer.currentActivity;

        return activity.shouldShowRequestPermissionRationale(permission_name);
    }

    public boolean ShouldShowRequestPermission( String permission_name )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            return _ShouldShowRequestPermission( permission_name );
        }
        // Below API 23 this reports true.
        return true;
    }

    public void SetListener( LibMainActivityListener listener )
    {
        // A listener already set is kept; a new one takes effect only after ReleaseListener clears
        // the field in onDestroy.
        if( m_Listener == null ){
            m_Listener = listener;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        //UnityPluginPaymentをサポートする
        if( UnityPluginPayment.instance().handleActivityResult(requestCode, resultCode, data) ){
            super.onActivityResult(requestCode, resultCode, data);      
        }
        
        // The listener hears every result, whatever the payment handler returned, but it is not
        // given the result Intent.
        if( m_Listener != null ){
            m_Listener.onActivityResult(requestCode, resultCode);
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Hook.install runs before super.onCreate, so it comes ahead of the player setup done
        // there.
        Hook.install( this );
        super.onCreate( savedInstanceState );

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
        // Comes after super.onCreate because the listener is attached to mUnityPlayer.
        SetOnSystemUiVisibilityChangeListener();
    }

    @Override
    protected void onDestroy()
    {
        // The listener is dropped before teardown, so later callbacks are not forwarded to it.
        ReleaseListener();
        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if( m_Listener != null ){
            // Empty arrays come back when the request is interrupted; such results are not
            // forwarded.
            if( permissions.length > 0 && grantResults.length > 0 ){
                m_Listener.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );

        if( m_Listener != null ){
            m_Listener.onWindowFocusChanged(hasFocus);
        }
    }

    public static void noop()
    {
    }

    /**
     * Only builds the channel object; creating it does not register it with NotificationManager.
     */
    public static NotificationChannel createChannel( String channelId, CharSequence name, int importance )
    {
        return new NotificationChannel( channelId, name, importance );
    }

    public static Notification.Builder createBuilder( Context context, String channelId )
    {
        return new Notification.Builder( context, channelId );
    }
}
