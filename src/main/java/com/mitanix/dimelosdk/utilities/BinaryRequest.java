/*
 * Wraps a Volley request whose response body comes back as raw bytes. parseNetworkResponse passes
 * the network data through unchanged, with cache headers parsed from the response. deliverResponse
 * forwards the bytes to the listener, and getParams supplies the form parameters given at
 * construction. Caching is switched off in the constructor, so every call goes to the network.
 */
package com.mitanix.dimelosdk.utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class BinaryRequest extends Request<byte[]>
{
    private final Response.Listener<byte[]> listener;
    private Map<String, String> params;

    public BinaryRequest(int method,
                          String url,
                          Response.Listener<byte[]> listener,
                          Response.ErrorListener errorListener,
                          HashMap<String, String> params) {
        super(method, url, errorListener);
        this.setShouldCache(false);
        this.listener = listener;
        this.params = params;

    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        return Response.success(
                response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // May be null, as FileDownloadTask passes; Volley then sends no form body.
        return params;
    }

}
