/*
 * Volley request that delivers the response body unchanged, as a byte array, to a listener, with
 * cache entries derived from the response's HTTP caching headers.
 */
package app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class BytesRequest extends BaseRequest <byte[]> {
    private final Response.Listener<byte[]> listener;

    public BytesRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // listener is called without a null check, so it must be non-null.
        listener.onResponse(response);
    }
}
