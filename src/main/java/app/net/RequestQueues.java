/*
 * Creates and starts Volley request queues that share a disk cache in a volley folder under the
 * app's cache directory and use one network dispatcher thread. An optional RequestListener is
 * notified of every request added, before Volley takes it.
 */
package app.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueues {
    /**
     * Uses the default stack HurlStack.
     */
    public static RequestQueue newQueue(Context context, RequestListener listener){
        return newQueue(context, null, listener);
    }

    /**
     * Each call builds and starts a new queue with its own threads, and every such queue points at
     * the same cache folder.
     */
    public static RequestQueue newQueue(Context context, BaseHttpStack stack, RequestListener listener){
        File cacheDir = new File(context.getCacheDir(), "volley");

        if (stack == null) {
            stack = new HurlStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        final RequestQueue queue;
        if (listener == null) {
            // The final argument sets the network thread pool size to one, so network requests go
            // out one at a time.
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1);
        } else {
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1) {
                @Override
                public <T> Request<T> add(Request<T> request) {
                    // The listener sees each request before super.add. If the listener throws, the
                    // request is not added.
                    listener.onRequestAdded(request);
                    super.add(request);
                    return request;
                }
            };
        }

        // Requests are dispatched only after start, so the returned queue is already running.
        queue.start();

        return queue;
    }

    public interface RequestListener {
        void onRequestAdded(Request<?> request);
    }
}
