/*
 * Loads table schemas from the bundled schemas.json asset, then in the background fetches all
 * master data as CSV from the API server, encodes each table with MstEncoder and keeps the gzip
 * bytes in memory, keyed by endpoint. initialize loads the schema on the calling thread and leaves
 * the network work to a new thread, which fetches only if the health check returns exactly
 * SUPPORTED. getMstBytes answers from that cache and returns null for tables that are not cached
 * or failed to encode.
 */
package com.unity3d.player.mst;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.FetchApiUrl;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class MstService {

    private static final String TAG = "MstService";
    private static final String HEALTH_CHECK = "/api/masterdata/supported";
    private static boolean supportedServer = true;

    private static final String ENDPOINT = "/api/masterdata/Android/JP";
    private static final ConcurrentHashMap<String, byte[]> ENCODED_CACHE = new ConcurrentHashMap<>();
    private static final String SCHEMAS_ASSET = "schemas.json";
    private static volatile MstSchema SCHEMA;

    private MstService() {}

    public static synchronized Thread initialize(Context context) {
        // Once a schema has loaded, later calls return null and start no thread; if loading
        // failed, SCHEMA stays null and the next call tries again.
        if (SCHEMA != null) return null;
        try {
            String schemaJson;
            try (InputStream in = context.getAssets().open(SCHEMAS_ASSET)) {
                schemaJson = readUtf8(in);
            }
            SCHEMA = MstSchema.fromJson(schemaJson);
            Log.i(TAG, "Loaded " + SCHEMA.tables.size() + " table schemas, "
                    + SCHEMA.enums.size() + " enums");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to load " + SCHEMAS_ASSET + " from assets", e);
        }
        // The thread starts even if the schema failed to load; each table's encoding then fails
        // inside encodeUncached and is cached as an empty array.
        return startCachingThread(context);
    }

    private static Thread startCachingThread(Context context) {
        Thread thread =
                new Thread(
                        () -> {
                            String response = FetchApiUrl.fetchTextOnce(context, HEALTH_CHECK);
                            boolean result = response.equals("SUPPORTED");
                            Log.d(TAG, "Server supports masterdata endpoints: " + result);
                            supportedServer = result;
                            if (result) {
                                try {
                                    cacheAllMasterdata(context);
                                } catch (JSONException e) {
                                    Log.d(TAG, "Could not fetch all masterdata!");
                                }
                            }
                        });
        thread.start();
        return thread;
    }

    private static void cacheAllMasterdata(Context context) throws JSONException {

        if (!supportedServer) {
            Log.d(TAG, "Server does not support masterdata endpoint");
            return;
        }
        String all = FetchApiUrl.fetch(context, ENDPOINT);
        // A "" or non-object body makes JSONObject throw, and the thread logs it, leaving nothing
        // cached.
        JSONObject jsonObject = new JSONObject(all);
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String endpoint = keys.next();
            // Each key is both the cache key and the table name looked up in the schema.
            String mstDataCsv = jsonObject.getString(endpoint);
            byte[] encoded = encodeUncached(endpoint, mstDataCsv, SCHEMA);
            // A failed or empty table is stored as a zero-length array because ConcurrentHashMap
            // rejects null values; getMstBytes turns it back into null.
            ENCODED_CACHE.put(endpoint, Objects.requireNonNullElse(encoded, new byte[0]));
            Log.d(TAG, "Pre cached masterdata for: " + endpoint);
        }
    }

    public static byte[] getMstBytes(String endpoint) {

        byte[] cached = ENCODED_CACHE.get(endpoint);
        if (cached != null) {
            if (cached.length == 0) {
                return null;
            }
            return cached;
        }

        Log.d(TAG, "Masterdata was not cached: " + endpoint);
        return null;
    }

    private static byte[] encodeUncached(String endpoint, String csvText, MstSchema schema) {
        try {
            // Empty bodies are not encoded.
            if (csvText.isEmpty()) return null;

            byte[] gzipBytes = MstEncoder.encodeFromCsv(endpoint, csvText, schema);
            if (gzipBytes == null) {
                Log.w(TAG, "MstEncoder returned null for " + endpoint);
                return null;
            }
            Log.d(TAG, "Encoded " + endpoint + " (" + gzipBytes.length + " bytes)");
            return gzipBytes;
        } catch (Throwable t) {
            Log.w(TAG, "encodeFromServer failed for " + endpoint + ": " + t.getMessage());
            return null;
        }
    }

    private static String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
