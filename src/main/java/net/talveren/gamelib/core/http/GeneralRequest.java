package net.talveren.gamelib.core.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one HTTP request with a JSON entity and reports the answer to a listener on OkHttp's
 * thread.
 */
public class GeneralRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String mEntity;

    public void setEntity(String entity) {
        mEntity = entity;
    }

    /**
     * Returns at once. The listener gets the status and body, or a null response when the call
     * fails or takes longer than timeoutMs.
     */
    public void request(String method, String url, ResponseListener listener, int timeoutMs) {
        RequestBody body = mEntity == null ? null : RequestBody.create(mEntity, JSON);
        Request request = new Request.Builder().url(url).method(method, body).build();
        OkHttpClient client =
                CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResponse(null, null);
            }

            @Override
            public void onResponse(Call call, Response res) {
                try (Response r = res) {
                    listener.onResponse(new HttpResponse(r.code()), r.body().string());
                } catch (IOException e) {
                    listener.onResponse(null, null);
                }
            }
        });
    }
}
