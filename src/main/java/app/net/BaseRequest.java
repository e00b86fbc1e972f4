/*
 * Base for the app's Volley requests. The constructor builds a mutable header map holding default
 * language, JSON content and platform headers, and getHeaders returns that map.
 */
package app.net;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {
    private HashMap<String, String> headers;

    public BaseRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        initHeaders();
    }

    private void initHeaders() {
        headers = new HashMap<>();
        addDefaultHeaders();
    }

    private void addDefaultHeaders() {
        // Sends only the language part of the default locale, such as en for an English locale.
        addHeader("Accept-Language", Locale.getDefault().getLanguage().replace("_", "-"));
        addHeader("Accept", "application/json");
        addHeader("Accept-Charset", "utf-8");
        addHeader("Content-Type", "application/json");
        addHeader("X-Mitanix-Platform", "android");
        addHeader("X-Mitanix-Version", "2.3.3");
    }

    /**
     * Replaces any earlier value for the same key, so a subclass or caller can override a default.
     */
    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        if (this.headers == null) {
            headers = new HashMap<>();
        }

        // Returns the live map, so changes made to it alter what the request sends.
        return headers;
    }
}
