/*
 * Wraps a Volley GET for raw bytes, turns the response into an ImageData and passes it to an
 * ImageListener. Request headers are supplied lazily by a HeadersProvider, and the wrapped
 * BytesRequest is exposed through getRequest so it can be added to a queue.
 */
package app.image;

import app.net.BytesRequest;
import app.utils.ImageLoader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest {
    private BytesRequest request;
    private ImageListener listener;
    private HeadersProvider headers;

    ImageRequest(String url, ImageListener listener, HeadersProvider headers) {
        this.listener = listener;

        this.headers = headers;
        this.request = new BytesRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] bytes) {
                if (listener == null) {
                    return;
                }

                // The raw bytes are kept alongside the decoded bitmap, and ImageData detects the
                // format from them.
                listener.onSuccess(new ImageData(ImageLoader.decodeBytes(bytes), bytes));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Overriding getHeaders replaces BaseRequest's default header map entirely; with
                // no provider an empty map is sent, and a provider's map is requested each time
                // Volley reads the headers.
                if (ImageRequest.this.headers != null) {
                    return ImageRequest.this.headers.getHeaders();
                } else {
                    return new HashMap<>();
                }
            }
        };
    }

    public BytesRequest getRequest() {
        return request;
    }

    public interface HeadersProvider {
        Map<String, String> getHeaders();
    }

    public interface ImageListener {
        void onSuccess(ImageData data);
        void onError(VolleyError error);
    }
}
