/*
 * Checks LibMainActivity's bridge methods under Robolectric. It covers callback forwarding to a
 * single listener, permission checks and requests, the secure-screen flag, quitting, and the
 * Clipboard helper. Each test gets an activity the controller has already taken through setup; the
 * same controller lets one test drive it on to destroyed.
 */
package com.bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LibMainActivityTest {
    private final ActivityController<LibMainActivity> controller =
            Robolectric.buildActivity(LibMainActivity.class).setup();
    private final LibMainActivity game = controller.get();

    /**
     * Records each callback as a short string, so a test can compare both order and content
     * against one list.
     */
    private static class Recorder implements LibMainActivityListener {
        final List<String> heard = new ArrayList<>();

        public void onActivityResult(int requestCode, int resultCode) {
            heard.add("result " + requestCode + " " + resultCode);
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Only the first permission and result are read, so the expected entry comes from the
            // first, non-empty request.
            heard.add("permission " + requestCode + " " + permissions[0] + " " + grantResults[0]);
        }

        public void onSystemUiVisibilityChange(int visibility) {
            heard.add("ui " + visibility);
        }

        public void onWindowFocusChanged(boolean hasFocus) {
            heard.add("focus " + hasFocus);
        }
    }

    @Test
    public void oneListenerHearsTheForwardedCallbacks() {
        Recorder first = new Recorder();
        Recorder ignored = new Recorder();
        game.SetListener(first);
        // While a listener is set, a second SetListener is expected to be ignored, which leaves
        // first as the only listener.
        game.SetListener(ignored);

        game.onActivityResult(7, 1, null);
        game.onWindowFocusChanged(true);
        View player = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        // The change is dispatched on the UnityPlayer view itself. SYSTEM_UI_FLAG_FULLSCREEN is 4,
        // which is where "ui 4" in the expected list comes from.
        player.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        game.onRequestPermissionsResult(0, new String[] {"p"}, new int[] {0});
        // The result with empty arrays is expected to be dropped, leaving a single permission
        // entry.
        game.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of("result 7 1", "focus true", "ui 4", "permission 0 p 0"), first.heard);
        assertTrue(ignored.heard.isEmpty());

        // After destroy the listener slot is expected to be free again, so the recorder that was
        // ignored before now hears the callback.
        controller.pause().stop().destroy();
        game.SetListener(ignored);
        game.onWindowFocusChanged(false);
        assertEquals(List.of("focus false"), ignored.heard);
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(game.HasPermission(Manifest.permission.CAMERA));
        assertFalse(game.HasPermission(Manifest.permission.RECORD_AUDIO));
        assertFalse(game.ShouldShowRequestPermission(Manifest.permission.RECORD_AUDIO));

        game.RequestPermission(Manifest.permission.RECORD_AUDIO);
        // Idling runs anything RequestPermission posted to the main thread before the recorded
        // request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(game).getLastRequestedPermission().requestCode);
        // These are the running SDK level and the app's target SDK level as the Robolectric setup
        // reports them.
        assertEquals(35, LibMainActivity.GetSdkVersion());
        assertEquals(34, LibMainActivity.GetTargetSdkVersion());
    }

    private boolean secure() {
        return (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void setSecure(boolean on) {
        // The method is reached by reflection rather than called directly, and idling runs any
        // window change it posts to the main thread.
        ReflectionHelpers.callInstanceMethod(game, "SetSecure", ClassParameter.from(boolean.class, on));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secureScreenIsSetClearedAndDisposed() {
        setSecure(true);
        assertTrue(secure());
        setSecure(false);
        assertFalse(secure());
        setSecure(true);
        // ScreenSecureController.Dispose clears the flag through runOnUiThread, hence the idle
        // before the check.
        ReflectionHelpers.callInstanceMethod(game, "SecureDispose");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(secure());
    }

    @Test
    public void applicationQuitFinishes() {
        game.ApplicationQuit();
        assertTrue(game.isFinishing());
    }

    @Test
    public void clipboardTakesTextOnlyWithACurrentActivity() {
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        Clipboard.SetText("copied");
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // With no current activity, SetText is expected to do nothing, so the clip still holds
        // "copied".
        UnityPlayer.currentActivity = null;
        Clipboard.SetText("lost");
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
