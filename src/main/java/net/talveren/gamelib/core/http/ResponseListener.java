package net.talveren.gamelib.core.http;

/**
 * Hears how a GeneralRequest ended. A null response means the call failed.
 */
public interface ResponseListener {
    void onResponse(HttpResponse res, String body);
}
