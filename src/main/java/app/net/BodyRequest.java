package app.net;

import c.a.c.n;
import c.a.c.t;

import java.io.UnsupportedEncodingException;

/**
 * Sends a string body encoded as UTF-8 with a JSON content type.
 */
public abstract class BodyRequest<T> extends BaseRequest <T> {
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final n.b_2<T> listener;
    private final String body;

    public BodyRequest(int method, String url, String jsonString, n.b_2<T> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = jsonString;
    }

    @Override
    protected void a(T response) {
        listener.a(response);
    }

    @Override
    public byte[] e() {
        try {
            // A null body sends no bytes.
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            t.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            // On an encoding failure the error is logged and the request goes out without a body.
            return null;
        }
    }

    @Override
    public String f() {
        return CONTENT_TYPE;
    }

    /**
     * m and n delegate to e and f, so overriding e or f changes both pairs.
     */
    @Override
    public byte[] m() {
        return this.e();
    }

    @Override
    public String n() {
        return this.f();
    }
}
