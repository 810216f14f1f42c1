/*
 * Fetches every asset list from the API server once, in the background, and serves them from an
 * in-memory map keyed by version. The health-check path must return exactly SUPPORTED before the
 * bulk fetch runs; the bulk response is a JSON object mapping each version to its list text.
 * getAssetList returns "" for any version the thread has not cached, including while it is still
 * running.
 */
package com.unity3d.player.asset;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.FetchApiUrl;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetService {

    private static final String TAG = "AssetService";
    private static final String HEALTH_CHECK = "/api/assetLists/supported";
    /**
     * Written by the initialize thread; cacheAllAssetLists checks it again before fetching.
     */
    private static boolean supportedServer = true;

    private static final String ENDPOINT = "/api/assetLists/Android/JP";
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * Each call starts a new thread; callers can join the returned Thread before reading lists.
     */
    public static synchronized Thread initialize(Context context) {
        Thread thread =
                new Thread(
                        () -> {
                            String response = FetchApiUrl.fetchTextOnce(context, HEALTH_CHECK);
                            boolean result = response.equals("SUPPORTED");
                            Log.d(TAG, "Server supports assetlist endpoints: " + result);
                            supportedServer = result;
                            if (result) {
                                try {
                                    cacheAllAssetLists(context);
                                } catch (JSONException e) {
                                    Log.d(TAG, "Could not fetch all assetlists!");
                                }
                            }
                        });
        thread.start();
        return thread;
    }

    private static void cacheAllAssetLists(Context context) throws JSONException {

        if (!supportedServer) {
            Log.d(TAG, "Server does not support assetlist endpoint");
            return;
        }
        // fetch returns "" on failure, and parsing "" throws JSONException, which the thread logs,
        // leaving the cache unchanged.
        String all = FetchApiUrl.fetch(context, ENDPOINT);
        JSONObject jsonObject = new JSONObject(all);
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String version = keys.next();
            String assetList = jsonObject.getString(version);
            CACHE.put(version, Objects.requireNonNullElse(assetList, ""));
            Log.d(TAG, "Pre cached assetList for: " + version);
        }
    }

    public static String getAssetList(String version) {

        String cached = CACHE.get(version);
        if (cached != null) {
            return cached;
        }

        Log.d(TAG, "AssetList was not cached: " + version);
        return "";
    }
}
