/*
 * Keeps the client's server settings in server_config.json in the app's files directory and loads
 * the native hook library. The writers start from the saved file if it exists, or from the
 * built-in defaults, fill in the linked keys and rewrite the whole file. The readers re-read the
 * file on every call and fall back to a default, 0, false or "" instead of throwing. The overloads
 * without a Context use UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Hook {
    static final String TAG = "Hook";

    /**
     * installHooks runs only after the library has loaded; an UnsatisfiedLinkError is logged and
     * swallowed, so startup continues without hooks.
     */
    public static void install(Context context) {

        try {
            System.loadLibrary("hook");
            Log.d(TAG, "Loaded hook library");
            installHooks();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Could not load hook library", e);
        }
    }

    /**
     * Replaces any existing file with the defaults; errors are logged, not thrown.
     */
    public static void writeDefaultServerConfig(Context context) {
        try {
            JSONObject configJson = getDefaultServerConfig();
            String fileName = "server_config.json";
            File configFile = new File(context.getFilesDir(), fileName);

            // Write the JSON content to the file
            try (FileWriter writer = new FileWriter(configFile)) {
                writer.write(configJson.toString());
            }

            Log.d(TAG, "Server config written to: " + configFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Error writing server config", e);
        }
    }

    /**
     * Built fresh on every call, so callers may change the returned object. gree, inquiry_server
     * and maintenance_file follow the api_server base, and album_cdn_server matches cdn_server;
     * setServerConfig and updateConfig keep the same links.
     */
    public static JSONObject getDefaultServerConfig() throws JSONException {
        JSONObject configJson = new JSONObject();
        configJson.put("api_server", "http://localhost:8080/");
        configJson.put("cdn_server", "https://assets.example/");
        configJson.put("maintenance_file", "http://localhost:8080/maintenance/maintenance.json");
        configJson.put("inquiry_server", "http://localhost:8080/");
        configJson.put("album_cdn_server", "https://assets.example/");
        configJson.put("gree", "http://localhost:8080/");
        configJson.put("fps", 60);

        return configJson;
    }

    /**
     * Among the defaults only fps holds an int; any other key makes getInt throw JSONException,
     * which getNumber catches.
     */
    private static int getDefaultConfigKeyInt(String key) throws JSONException {
        JSONObject config = getDefaultServerConfig();
        return config.getInt(key);
    }

    public static boolean configExists(Context context) {
        String fileName = "server_config.json";
        File configFile = new File(context.getFilesDir(), fileName);
        return configFile.exists();
    }

    public static void setServerConfig(
            Context context, String apiServer, String cdnServer, int fps) {
        try {
            JSONObject configJson = null;
            if (configExists(context)) {
                configJson = getServerConfig(context);
            } else {
                configJson = getDefaultServerConfig();
            }
            if (!apiServer.endsWith("/")) {
                apiServer += "/";
            }
            configJson.put("api_server", apiServer);
            configJson.put("gree", apiServer);
            configJson.put("cdn_server", cdnServer);
            configJson.put("album_cdn_server", cdnServer);
            configJson.put("maintenance_file", apiServer + "maintenance/maintenance.json");
            configJson.put("inquiry_server", apiServer);
            configJson.put("fps", fps);

            saveConfig(context, configJson);
            Log.d(TAG, "New Config: " + configJson);
        } catch (Exception e) {
            Log.e(TAG, "Error setting server config", e);
        }
    }

    /**
     * Copies every key of updatedConfig over the current config, then re-derives the linked keys,
     * so a change to api_server or cdn_server alone keeps the dependent URLs consistent.
     */
    public static void updateConfig(Context context, JSONObject updatedConfig) {
        try {
            JSONObject configJson = null;
            if (configExists(context)) {
                configJson = getServerConfig(context);
            } else {
                configJson = getDefaultServerConfig();
            }

            for (Iterator<String> it = updatedConfig.keys(); it.hasNext(); ) {
                String key = it.next();
                configJson.put(key, updatedConfig.get(key));
            }

            // Runs after the copy, so the slash-terminated value replaces the raw one just put. A
            // gree, inquiry_server or maintenance_file value given in updatedConfig is overwritten
            // here when api_server is also present.
            if (updatedConfig.has("api_server")) {
                String apiServer = updatedConfig.getString("api_server");
                if (!apiServer.endsWith("/")) {
                    apiServer += "/";
                }
                configJson.put("api_server", apiServer);
                configJson.put("gree", apiServer);
                configJson.put("maintenance_file", apiServer + "maintenance/maintenance.json");
                configJson.put("inquiry_server", apiServer);
            }

            // cdn_server is stored as given, with no trailing slash added.
            if (updatedConfig.has("cdn_server")) {
                String cdnServer = updatedConfig.getString("cdn_server");
                configJson.put("cdn_server", cdnServer);
                configJson.put("album_cdn_server", cdnServer);
            }

            saveConfig(context, configJson);
        } catch (Exception e) {
            Log.e(TAG, "Error updating config", e);
        }
    }

    /**
     * Replaces the whole file with the object's JSON text; an IOException is logged, not thrown.
     */
    public static void saveConfig(Context context, JSONObject configJson) {
        try {
            String fileName = "server_config.json";
            File configFile = new File(context.getFilesDir(), fileName);

            // Write the JSON content to the file
            try (FileWriter writer = new FileWriter(configFile)) {
                writer.write(configJson.toString());
            }

            Log.d(TAG, "Server config saved: " + configFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Error writing server config", e);
        }
    }

    /**
     * A missing file or any read or parse failure yields the defaults, so callers always get an
     * object they can change and save.
     */
    public static JSONObject getServerConfig(Context context) {
        try {
            String fileName = "server_config.json";
            File configFile = new File(context.getFilesDir(), fileName);

            // Read the JSON content from the file
            byte[] buffer;
            try (InputStream inputStream = new FileInputStream(configFile)) {
                buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
            }

            // Parse the JSON content
            String jsonString = new String(buffer, StandardCharsets.UTF_8);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "Error reading JSON config. Returning default config", e);
            try {
                return getDefaultServerConfig();
            } catch (JSONException e1) {
                return new JSONObject();
            }
        }
    }

    /**
     * Reads the file the same way as getServerConfig, but lets IOException and JSONException
     * propagate so each reader can choose its own fallback.
     */
    private static JSONObject readJsonConfig(Context context)
            throws JSONException, IOException {
        String fileName = "server_config.json";
        File configFile = new File(context.getFilesDir(), fileName);

        // Read the JSON content from the file
        byte[] buffer;
        try (InputStream inputStream = new FileInputStream(configFile)) {
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
        }

        // Parse the JSON content
        String jsonString = new String(buffer, StandardCharsets.UTF_8);
        return new JSONObject(jsonString);
    }

    /**
     * Lookup order is the saved value, then the built-in default, then 0. Example: "fps" with no
     * saved file gives 60, and an unknown key gives 0; a saved non-numeric value also falls
     * through to the default.
     */
    public static int getNumber(Context context, String type) {
        Log.d(TAG, "Getting number for type: " + type);
        int number = 0;
        try {
            JSONObject configJson = readJsonConfig(context);
            if (configJson.has(type)) {
                number = configJson.getInt(type);
                return number;
            }
        } catch (Exception e) {
        }
        try {
            number = getDefaultConfigKeyInt(type);
        } catch (JSONException e) {

        }
        return number;
    }

    public static int getNumber(String type) {
        return getNumber(UnityPlayer.currentActivity, type);
    }

    /**
     * No default is consulted, so a missing file, a missing key or a value that is not a boolean
     * gives false.
     */
    public static boolean getBoolean(Context context, String type) {
        boolean value = false;
        try {
            JSONObject configJson = readJsonConfig(context);
            if (configJson.has(type)) {
                value = configJson.getBoolean(type);
                return value;
            }
        } catch (Exception e) {
        }
        return value;
    }

    public static boolean getBoolean(String type) {
        return getBoolean(UnityPlayer.currentActivity, type);
    }

    public static String getApi(Context context, String type, boolean addSlash) {
        Log.d(TAG, "Getting url for type: " + type);
        try {
            JSONObject configJson = readJsonConfig(context);

            if (configJson.has(type)) {
                String url = configJson.getString(type);

                if (addSlash) {
                    if (!url.endsWith("/")) {
                        url += "/";
                    }
                } else {
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                }
                return url;
            } else {
                Log.d(TAG, "Key not found in JSON: " + type);
            }
        } catch (Exception e) {
        }

        return "";
    }

    public static String getApi(String type, boolean addSlash) {
        return getApi(UnityPlayer.currentActivity, type, addSlash);
    }

    /**
     * Implemented in the native hook library, so it can be called only after loadLibrary has
     * succeeded.
     */
    private static native void installHooks();
}
