package app.net;

import c.a.c.i;
import c.a.c.n;
import c.a.c.u.f;

/**
 * Delivers the response body to the listener as raw bytes, without parsing.
 */
public class BytesRequest extends BaseRequest <byte[]> {
    private final n.b_2<byte[]> listener;

    public BytesRequest(int method, String url, n.b_2<byte[]> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected n<byte[]> a(i response) {
        return n.a(response.b, f.a(response));
    }

    @Override
    protected void a(byte[] response) {
        // The listener is not null-checked, so a null listener throws when a response arrives.
        listener.a(response);
    }
}
