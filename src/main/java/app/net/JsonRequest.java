/*
 * Volley request that sends an optional JSONObject as the body, parses the response body as one
 * JSON object, and delivers it through BodyRequest's listener.
 */
package app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends BodyRequest <JSONObject> {

    public JsonRequest(int method, String url, JSONObject jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonBody yields a null body string, so getBody returns null and no body is sent.
        super(method, url, jsonBody == null ? null : jsonBody.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // A charset error and invalid JSON are both wrapped in ParseError and returned through
        // Response.error, never thrown.
        try {
            // Decodes with the charset named in the response's Content-Type, falling back to UTF-8
            // when none is given; a response that is a JSON array or is empty fails as invalid
            // JSON.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
