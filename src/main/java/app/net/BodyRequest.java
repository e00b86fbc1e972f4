/*
 * Adds a string body to BaseRequest, sent as UTF-8 bytes with a JSON content type, and hands
 * parsed results to a Response.Listener. Subclasses supply parseNetworkResponse, while the body
 * and content type are fixed at construction.
 */
package app.net;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class BodyRequest<T> extends BaseRequest <T> {
    /**
     * Resolves to application/json; charset=utf-8.
     */
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final Response.Listener<T> listener;
    private final String body;

    public BodyRequest(int method, String url, String jsonString, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = jsonString;
    }

    @Override
    protected void deliverResponse(T response) {
        // listener is not null-checked, so it must be non-null for a successful response to be
        // delivered.
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body gives a request with no body.
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    /**
     * getPostBody and getPostBodyContentType delegate to getBody and getBodyContentType, so overriding
     * getBody or getBodyContentType changes both pairs.
     */
    @Override
    public byte[] getPostBody() {
        return this.getBody();
    }

    @Override
    public String getPostBodyContentType() {
        return this.getBodyContentType();
    }
}
