package app.net;

import c.a.c.i;
import c.a.c.k;
import c.a.c.n;
import c.a.c.u.f;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends BodyRequest <JSONObject> {

    public JsonRequest(int method, String url, JSONObject jsonBody, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        // A null JSONObject means the request has no body.
        super(method, url, jsonBody == null ? null : jsonBody.toString(), listener, errorListener);
    }

    @Override
    protected n<JSONObject> a(i response) {
        // A charset error and invalid JSON are both wrapped in k and returned through n.a, never
        // thrown.
        try {
            String jsonString = new String(response.b, f.a(response.c, "utf-8"));
            return n.a(new JSONObject(jsonString), f.a(response));
        } catch (UnsupportedEncodingException e) {
            return n.a(new k(e));
        } catch (JSONException je) {
            return n.a(new k(je));
        }
    }
}
