package app.net;

import android.content.Context;

import c.a.c.l;
import c.a.c.m;
import c.a.c.u.g;
import c.a.c.u.h;

import java.io.File;

public class RequestQueues {
    /**
     * Uses the default stack h.
     */
    public static m newQueue(Context context, RequestListener listener){
        return newQueue(context, null, listener);
    }

    public static m newQueue(Context context, g stack, RequestListener listener){
        // The disk cache lives in a "volley" folder under the app cache directory.
        File cacheDir = new File(context.getCacheDir(), "volley");

        if (stack == null) {
            stack = new h();
        }

        c.a.c.u.a_2 network = new c.a.c.u.a_2(stack);

        final m queue;
        if (listener == null) {
            queue = new m(new c.a.c.u.d_2(cacheDir), network, 1);
        } else {
            queue = new m(new c.a.c.u.d_2(cacheDir), network, 1) {
                @Override
                public <T> l<T> a(l<T> request) {
                    // The listener sees each request before super.a. If the listener throws, the
                    // request is not added.
                    listener.onRequestAdded(request);
                    super.a(request);
                    return request;
                }
            };
        }

        queue.b();

        return queue;
    }

    public interface RequestListener {
        void onRequestAdded(l<?> request);
    }
}
