/*
 * Runs the start flow against a MockWebServer whose dispatcher answers each path from a map, and a
 * test may change that map before launching. Activities are opened by hand, each from the intent
 * its predecessor started. The tests check what the settings screen saves through Hook, and what
 * MstService and AssetService hold afterwards. Setup empties the services' static caches and
 * schema by reflection, so no test sees data a previous one loaded.
 */
package com.bravilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.Hook;
import com.unity3d.player.asset.AssetService;
import com.unity3d.player.mst.MstService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> answers = new HashMap<>();

    @Before
    public void start() throws Exception {
        // Paths missing from answers get a 404, so a test can cut a route by leaving it out.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(body);
            }
        });
        server.start();
        // By default both support checks answer SUPPORTED. Master data holds one CSV table,
        // "item", and the asset list one version, "1.0.0".
        answers.put("/api/masterdata/supported", "SUPPORTED");
        answers.put("/api/assetLists/supported", "SUPPORTED");
        answers.put("/api/masterdata/Android/JP", "{\"item\": \"id,name\\n1,Apple\\n\"}");
        answers.put("/api/assetLists/Android/JP", "{\"1.0.0\": \"ui.bundle,10\"}");
        ReflectionHelpers.setStaticField(MstService.class, "SCHEMA", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MstService.class, "ENCODED_CACHE")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AssetService.class, "CACHE")).clear();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so each activity's start logic has run when it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fails unless the activity launched the expected class, then returns that intent so the
     * caller can open it next.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ViewGroup layout(Activity settings) {
        // ServerSettingActivity's layout is the content view's only child: api, cdn and fps fields
        // at 0, 1 and 2, then the button last.
        return (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EditText field(Activity settings, int index) {
        return (EditText) layout(settings).getChildAt(index);
    }

    private static void press(Activity settings) {
        layout(settings).getChildAt(layout(settings).getChildCount() - 1).performClick();
    }

    @Test
    public void committedIdsResolveInTheAppResources() {
        // Ids from the two R classes must resolve to entries in the one app resource table.
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("app_icon", res.getResourceEntryName(com.tallerex.lovelive.schoolidolfestival2.R.mipmap.app_icon));
        assertEquals("app_name", res.getResourceEntryName(com.tallerex.lovelive.schoolidolfestival2.R.string.app_name));
        assertEquals("app_name", res.getResourceEntryName(net.talveren.R.string.app_name));
    }

    @Test
    public void firstLaunchGoesThroughSettingsToTheGame() throws Exception {
        LauncherActivity launcher = open(LauncherActivity.class, new Intent());
        Intent settingsIntent = next(launcher, ServerSettingActivity.class);
        // A first launch is expected to send the user to settings with startgame set, so saving
        // continues into the game.
        assertTrue(settingsIntent.getBooleanExtra("startgame", false));

        ServerSettingActivity settings = open(ServerSettingActivity.class, settingsIntent);
        assertEquals("http://localhost:8080/", field(settings, 0).getText().toString());
        assertEquals("60", field(settings, 2).getText().toString());
        field(settings, 0).setText(server.url("/").toString());
        field(settings, 1).setText("");
        field(settings, 2).setText("30");
        press(settings);
        assertTrue(settings.isFinishing());

        JSONObject config = Hook.getServerConfig(settings);
        assertEquals(server.url("/").toString(), config.getString("api_server"));
        assertEquals("https://assets.example/", config.getString("cdn_server"));
        assertEquals(30, config.getInt("fps"));

        // After saving, LauncherActivity runs again and this time goes on to LibMainActivity,
        // having loaded data from the mock server.
        LauncherActivity again = open(LauncherActivity.class, next(settings, LauncherActivity.class));
        next(again, LibMainActivity.class);
        byte[] item = MstService.getMstBytes("item");
        // 0x1f 0x8b is the gzip magic number, so the item table is expected to be cached
        // gzip-compressed rather than as the raw CSV.
        assertArrayEquals(new byte[] {0x1f, (byte) 0x8b}, new byte[] {item[0], item[1]});
        assertEquals("ui.bundle,10", AssetService.getAssetList("1.0.0"));
    }

    @Test
    public void settingsWithoutStartgameOnlySaves() {
        ServerSettingActivity settings = open(ServerSettingActivity.class, new Intent());
        field(settings, 1).setText("https://cdn.example");
        press(settings);
        assertTrue(settings.isFinishing());
        // Without startgame, save finishes the screen and starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
        // getApi is expected to give the api server for "gree" and the CDN server for
        // "album_cdn_server". The untouched api keeps its default, and the typed CDN comes back
        // exactly, with no trailing slash added.
        assertEquals("http://localhost:8080/", Hook.getApi(settings, "gree", true));
        assertEquals("https://cdn.example", Hook.getApi(settings, "album_cdn_server", false));
    }

    @Test
    public void unsupportedServerLeavesBothCachesEmptyAndTheGameStarts() {
        // Master data answers "NO", and the asset check answers SUPPORTED with a trailing newline;
        // neither is expected to count as supported.
        answers.put("/api/masterdata/supported", "NO");
        answers.put("/api/assetLists/supported", "SUPPORTED\n");
        Hook.setServerConfig(RuntimeEnvironment.getApplication(), server.url("/").toString(), "https://assets.example/", 60);

        LauncherActivity launcher = open(LauncherActivity.class, new Intent());
        next(launcher, LibMainActivity.class);
        // Only the two support checks reach the server, so no data fetch follows either of them,
        // yet the game still starts.
        assertEquals(2, server.getRequestCount());
        assertNull(MstService.getMstBytes("item"));
        // A version that was never cached gives an empty string, not null.
        assertEquals("", AssetService.getAssetList("1.0.0"));
    }
}
