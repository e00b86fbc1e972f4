package app.image;

import app.utils.ImageLoader;

import c.a.c.n;
import c.a.c.s;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts the queued request to ImageListener by building ImageData from the raw response bytes.
 */
public class ImageRequest {
    private c.a.c.u.c_2 request;
    private ImageListener listener;
    private HeadersProvider headers;

    ImageRequest(String url, ImageListener listener, HeadersProvider headers) {
        this.listener = listener;

        this.headers = headers;
        this.request = new c.a.c.u.c_2(url, new n.b_2<byte[]>() {
            @Override
            public void a(byte[] bytes) {
                // With a null listener, successes and errors are both dropped silently.
                if (listener == null) {
                    return;
                }

                // The raw bytes are kept alongside the decoded bitmap so ImageData can detect the
                // format from them.
                listener.onSuccess(new ImageData(ImageLoader.decodeBytes(bytes), bytes));
            }
        }, new n.a_2() {
            @Override
            public void a(s error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }) {
            @Override
            public Map<String, String> i() {
                // The provider is asked on every call, not once at construction. Without a
                // provider, an empty map is sent.
                if (ImageRequest.this.headers != null) {
                    return ImageRequest.this.headers.getHeaders();
                } else {
                    return new HashMap<>();
                }
            }
        };
    }

    public c.a.c.u.c_2 getRequest() {
        return request;
    }

    public interface HeadersProvider {
        Map<String, String> getHeaders();
    }

    public interface ImageListener {
        void onSuccess(ImageData data);
        void onError(s error);
    }
}
