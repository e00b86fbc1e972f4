/*
 * Serves images by key from an ImageCache, and on a miss queues a network request whose successful
 * result is stored back into the cache. fetch reports through ResultCallback. A hit calls onResult
 * with the image and isLoading false, then returns it. A miss calls onResult(null, true), returns
 * null, and later delivers the download or the error. Each request's listener and headers come
 * from a RequestState, either passed in or cloned from the template.
 */
package app.image;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

public class ImageFetcher {
    RequestState template;
    RequestQueue queue;
    ImageCache cache;

    public ImageFetcher(RequestState template, RequestQueue queue, ImageCache cache) {
        this.template = template;
        this.queue = queue;
        this.cache = cache;
    }

    public ImageData fetch(final String key, RequestState state, final ResultCallback callback) {
        if (state == null) {
            // clone copies the template's listener and headers references, so a template with a
            // listener set makes every default fetch use that listener.
            state = template.clone();
        }

        // A caller-supplied listener is used as is, so neither the callback nor cache.putImage is
        // called for that request.
        if (state.listener == null) {
            // The listener is stored on the passed state object itself, so a state that is reused
            // for another fetch carries this listener, bound to this key and callback.
            state.listener = new ImageRequest.ImageListener() {
                @Override
                public void onSuccess(ImageData data) {
                    if (callback != null) {
                        callback.onResult(data, false);
                    }
                    cache.putImage(key, data);
                }

                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            };
        }

        ImageData cachedImage = cache.getImage(key);
        if (cachedImage != null) {
            if (callback != null) {
                callback.onResult(cachedImage, false);
            }

            return cachedImage;
        }

        if (callback != null) {
            callback.onResult(null, true);
        }
        // The key doubles as the request URL.
        ImageRequest request = new ImageRequest(key, state.listener, state.headers);
        queue.add(request.getRequest());
        return null;
    }

    public ImageData fetch(String key, ResultCallback callback) {
        return fetch(key, null, callback);
    }

    public static class RequestState {
        public ImageRequest.ImageListener listener = null;
        public ImageRequest.HeadersProvider headers = null;

        public RequestState () {}

        public RequestState (ImageRequest.ImageListener listener, ImageRequest.HeadersProvider headers) {
            this.listener = listener;
            this.headers = headers;
        }

        @Override
        public RequestState clone() {
            return new RequestState(listener, headers);
        }
    }

    public interface ImageCache {
        public void putImage(String key, ImageData data);
        public ImageData getImage(String key);
    }

    public interface ResultCallback {
        void onResult(ImageData data, boolean isLoading);
        void onError(VolleyError error);
    }
}
