/*
 * Fetches text from the configured API server with one shared OkHttp client that has 15-second
 * connect and read timeouts and does not follow redirects. fetchTextOnce builds the URL from the
 * api_server setting read through Hook.getApi and the given path, and turns each failure (bad URL,
 * 404, other non-2xx status, I/O error) into an empty string. fetch also drops any body that does
 * not parse as a JSON object or array, so its callers get either JSON text or "".
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchApiUrl {

    private static final String TAG = "FetchApiUrl";
    private static final OkHttpClient CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .build();

    /**
     * Tries an object first, then an array; a bare value such as 42 or "" fails both and returns
     * false.
     */
    private static boolean isJsonValid(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e1) {
            try {
                new JSONArray(json);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /**
     * Uses the activity held in UnityPlayer.currentActivity as the context.
     */
    public static String fetch(String path) {
        return fetch(UnityPlayer.currentActivity, path);
    }

    public static String fetch(Context context, String path) {
        String text = fetchTextOnce(context, path);
        // An empty string from a failed request also fails this check, so it comes back as "".
        if (!isJsonValid(text)) return "";
        return text;
    }

    public static String fetchTextOnce(Context context, String path) {
        String apiServer = Hook.getApi(context, "api_server", false);
        String url = apiServer + path;
        Request request;
        try {
            request =
                    new Request.Builder()
                            .url(url)
                            .header("aoharu-asset-version", "todo-get-from-unity")
                            .build();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "fetch failed for " + path + ": " + e.getMessage());
            return "";
        }
        // The response is closed on every exit; a 404 returns "" without a log entry, while other
        // non-2xx codes are logged.
        try (Response res = CLIENT.newCall(request).execute()) {
            int code = res.code();
            if (code == 404) {
                return "";
            }
            if (!res.isSuccessful()) {
                Log.w(TAG, "HTTP " + code + " for " + path);
                return "";
            }
            return res.body().string();
        } catch (IOException e) {
            Log.w(TAG, "fetch failed for " + path + ": " + e.getMessage());
            return "";
        }
    }
}
