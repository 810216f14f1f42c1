/*
 * Drives the app's start under Robolectric the way a user would. It resolves the package's
 * launcher activity, then opens each activity the previous one started until LibMainActivity comes
 * up, filling the settings screen on the way. At the game screen it prints, for each table named
 * in the schemas.json asset, how many master-data bytes MstService holds. For each version in the
 * server's asset list it prints the length of AssetService's list. Nothing is asserted; the
 * printed lines are the result.
 */
package com.bravilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.unity3d.player.FetchApiUrl;
import com.unity3d.player.asset.AssetService;
import com.unity3d.player.mst.MstService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as README runs it: launches the app from its launcher intent and acts as a
 * user would, typing the api server given as -Dapi.server on the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without -Dapi.server, the local address default is what gets typed.
        String api = System.getProperty("api.server", "http://127.0.0.1:8080/");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity finds the launcher activity, and its names set an explicit component so
        // start can load the class by name.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        Activity screen = start(launch);
        // The walk ends at the game screen, or when a screen starts nothing further and screen
        // becomes null.
        while (screen != null && !(screen instanceof LibMainActivity)) {
            if (screen instanceof ServerSettingActivity) {
                ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
                // The content view's only child is the vertical layout ServerSettingActivity
                // built: the fields in order, with the Save button last.
                layout = (ViewGroup) layout.getChildAt(0);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View view = layout.getChildAt(i);
                    if (view instanceof EditText) {
                        System.out.println("  " + ((EditText) view).getHint() + ": "
                                + ((EditText) view).getText());
                    }
                }
                System.out.println("  typing API server " + api + " and pressing the button");
                ((EditText) layout.getChildAt(0)).setText(api);
                ((Button) layout.getChildAt(layout.getChildCount() - 1)).performClick();
            }
            // Takes the intent the current screen launched, for example LauncherActivity started
            // by settings after saving.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : start(next);
        }

        InputStream in = screen.getAssets().open("schemas.json");
        JSONObject tables = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("tables");
        for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String table = it.next();
            byte[] bytes = MstService.getMstBytes(table);
            System.out.println("masterdata " + table + ": "
                    + (bytes == null ? "not cached" : bytes.length + " bytes"));
        }
        // An empty answer is swapped for "{}", so the loop then finds no versions.
        String lists = FetchApiUrl.fetch(screen, "/api/assetLists/Android/JP");
        JSONObject versions = new JSONObject(lists.isEmpty() ? "{}" : lists);
        for (Iterator<String> it = versions.keys(); it.hasNext(); ) {
            String version = it.next();
            System.out.println("asset list " + version + ": "
                    + AssetService.getAssetList(version).length() + " chars");
        }
    }

    /**
     * setup takes the activity through create, start and resume, so its own start logic runs
     * before the next intent is read.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen: " + type.getSimpleName());
        return activity;
    }
}
