/*
 * Runs Hook against a Robolectric LibMainActivity and pins its config rules. The game still starts
 * when the native hook library fails to load. A default server config is written on demand, and
 * API addresses gain or lose a trailing slash. Updates derive related server keys and merge with
 * what is stored, and numbers and booleans fall back to defaults. Calls that take the activity
 * read the stored config, and the overloads without it see the same writes, as the checks after
 * each write show.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.bravilix.LibMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a newly created activity, and
     * that creation runs the hook install that the first test checks.
     */
    private final Activity game = Robolectric.setupActivity(LibMainActivity.class);

    @Test
    public void gameStartInstallsHookAndGoesOnWithoutTheNativeLibrary() {
        // Loading the native library fails under Robolectric, so the install has to log this error
        // and carry on rather than stop the activity.
        assertTrue(ShadowLog.getLogsForTag("Hook").stream().anyMatch(
                log -> log.type == Log.ERROR && log.msg.equals("Could not load hook library")));
        assertTrue(game.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void defaultConfigIsWrittenAndRead() throws Exception {
        // Nothing is stored yet, so fps comes from the built-in default of 60 and api_server reads
        // as empty.
        assertFalse(Hook.configExists(game));
        assertEquals(60, Hook.getNumber("fps"));
        assertEquals("", Hook.getApi("api_server", true));
        Hook.writeDefaultServerConfig(game);
        assertTrue(Hook.configExists(game));
        assertEquals(Hook.getDefaultServerConfig().toString(), Hook.getServerConfig(game).toString());
        // Without the slash flag, the stored default address comes back with no trailing slash.
        assertEquals("http://localhost:8080", Hook.getApi("api_server", false));
    }

    @Test
    public void getApiHandlesSlashesAndMissingKeys() throws Exception {
        // With the flag, one slash is added only when missing. Without it, one trailing slash is
        // removed, so "h//" drops only to "h/". A key that is absent gives the empty string.
        Hook.saveConfig(game, new JSONObject("{\"a\":\"h\",\"b\":\"h/\",\"c\":\"h//\"}"));
        assertEquals("h/", Hook.getApi(game, "a", true));
        assertEquals("h/", Hook.getApi(game, "b", true));
        assertEquals("h", Hook.getApi(game, "a", false));
        assertEquals("h", Hook.getApi(game, "b", false));
        assertEquals("h/", Hook.getApi(game, "c", false));
        assertEquals("", Hook.getApi(game, "api_server", true));
    }

    @Test
    public void updateConfigDerivesServerKeys() throws Exception {
        // api_server gains a trailing slash and is copied over gree and into inquiry_server. The
        // maintenance file path is built under it, cdn_server is copied to album_cdn_server, and a
        // missing fps is filled with 60.
        Hook.updateConfig(game, new JSONObject(
                "{\"api_server\":\"http://h\",\"gree\":\"x\",\"cdn_server\":\"c\",\"debug\":true}"));
        JSONObject config = Hook.getServerConfig(game);
        assertEquals("http://h/", config.getString("api_server"));
        assertEquals("http://h/", config.getString("gree"));
        assertEquals("http://h/", config.getString("inquiry_server"));
        assertEquals("http://h/maintenance/maintenance.json", config.getString("maintenance_file"));
        assertEquals("c", config.getString("album_cdn_server"));
        assertEquals(60, config.getInt("fps"));
        assertTrue(Hook.getBoolean("debug"));

        // A partial update merges with the stored config, so api_server from the first update
        // survives.
        Hook.updateConfig(game, new JSONObject("{\"fps\":30}"));
        assertEquals("http://h/", Hook.getServerConfig(game).getString("api_server"));
        assertEquals(30, Hook.getNumber("fps"));
    }

    @Test
    public void getNumberFallsBackToDefaultsThenZero() throws Exception {
        // A non-numeric fps falls back to its default of 60, and a key with no default falls back
        // to 0. A string such as "yes" is not read as true.
        Hook.saveConfig(game, new JSONObject("{\"fps\":\"fast\",\"level\":3,\"on\":\"yes\"}"));
        assertEquals(60, Hook.getNumber(game, "fps"));
        assertEquals(3, Hook.getNumber(game, "level"));
        assertEquals(0, Hook.getNumber(game, "missing"));
        assertFalse(Hook.getBoolean(game, "on"));
        assertFalse(Hook.getBoolean(game, "missing"));
    }
}
