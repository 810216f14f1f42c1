/*
 * Checks FetchApiUrl against a MockWebServer whose URL, with a "/base/" path, is saved as the api
 * server through Hook.saveConfig. Queued responses are served in order, one per request. The tests
 * cover JSON passing through fetch, non-JSON text passing only through fetchTextOnce, and failures
 * turning into empty text.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FetchApiUrlTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server.start();
        // The "/base/" path lets the test see how request paths are joined onto the saved server.
        Hook.saveConfig(context, new JSONObject().put("api_server", server.url("/base/").toString()));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesJsonFromTheApiServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        server.enqueue(new MockResponse().setBody("[1]"));
        assertEquals("{\"a\":1}", FetchApiUrl.fetch(context, "/x"));
        // "/x" joined to the base "/base/" is expected to give "/base/x", with no doubled slash.
        assertEquals("/base/x", server.takeRequest().getPath());
        assertEquals("[1]", FetchApiUrl.fetch(context, "/y"));
    }

    @Test
    public void nonJsonIsKeptOnlyByFetchTextOnce() {
        server.enqueue(new MockResponse().setBody("SUPPORTED"));
        server.enqueue(new MockResponse().setBody("SUPPORTED"));
        assertEquals("SUPPORTED", FetchApiUrl.fetchTextOnce(context, "/s"));
        // The same SUPPORTED body comes back from fetchTextOnce but gives empty text through
        // fetch, which is expected to keep only JSON.
        assertEquals("", FetchApiUrl.fetch(context, "/s"));
    }

    @Test
    public void failuresGiveEmptyText() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved"));
        assertEquals("", FetchApiUrl.fetch(context, "/missing"));
        assertEquals("", FetchApiUrl.fetch(context, "/error"));
        assertEquals("", FetchApiUrl.fetch(context, "/redirect"));
        // Three requests in all show the 302 is not followed to /moved.
        assertEquals(3, server.getRequestCount());
        // Only the 500 and the 302 are logged; the 404 gives empty text without a log line.
        assertEquals("[HTTP 500 for /error, HTTP 302 for /redirect]", ShadowLog.getLogsForTag("FetchApiUrl")
                .stream().map(log -> log.msg).collect(Collectors.toList()).toString());
        server.shutdown();
        // With the server down, fetchTextOnce gives empty text.
        assertEquals("", FetchApiUrl.fetchTextOnce(context, "/down"));
        new File(context.getFilesDir(), "server_config.json").delete();
        // With the config file deleted there is no api server, and fetch still gives empty text.
        assertEquals("", FetchApiUrl.fetch(context, "/unset"));
    }
}
