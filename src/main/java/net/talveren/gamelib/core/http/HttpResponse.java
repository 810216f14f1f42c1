package net.talveren.gamelib.core.http;

/**
 * The answer to a GeneralRequest: its HTTP status.
 */
public class HttpResponse {
    public final int status;

    public HttpResponse(int status) {
        this.status = status;
    }
}
