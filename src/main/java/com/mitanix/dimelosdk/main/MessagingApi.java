/*
 * Talks to the messaging service's HTTP API over Volley. It registers the device, posts messages
 * as multipart bodies, fetches messages and threads, marks messages read and loads attachment
 * images through a shared image fetcher. Apart from register and offline sends, a request goes
 * straight to the Volley queue only when registration has succeeded, the device is online and
 * nothing is already waiting; otherwise it is wrapped in a Runnable and held in pendingRequests in
 * arrival order. Most successful responses call onNetworkDone, which runs one more pending item,
 * or starts registration while the state is still initialized, so the backlog drains one request
 * at a time. The register response sets the unread count, source info, the static enabled flag and
 * the thread limit, and while enabled is false most calls answer with a "Source disabled" error
 * instead of sending. attach must run before any request, because the queue listener and header
 * provider read the session for the delegate and the JWT.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import app.chat.pages.Attachment;
import app.chat.pages.Message;
import app.utils.SdkLog;
import app.image.ImageData;
import app.image.ImageFetcher;
import app.image.ImageRequest;
import app.net.BaseRequest;
import app.net.BytesRequest;
import app.net.JsonRequest;
import app.net.RequestQueues;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.mitanix.dimelosdk.utilities.BitmapLruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingApi {

    private static final String API_VERSION = "1.0";
    private static final String ENDPOINT = "https://%s/api/%s%s";
    /**
     * Separates the parts of the sendMessage body, and the same value goes into that request's
     * Content-Type header, so the two must always agree.
     */
    private static final String MULTIPART_BOUNDARY = "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219";

    /**
     * Static, so one value is shared by every instance in the process; the "active" field of
     * register and sendMessage responses sets it, and while it is false register, fetchMessages,
     * fetchThreads, fetchPreview and markMessagesRead answer through respondDisabled without
     * sending.
     */
    public static boolean enabled = true;

    final Context context;
    private RequestQueue requestQueue;
    private MitanixController session;
    private MitanixController.SdkComponents appInfo;

    /**
     * register moves INITIALIZED to REGISTERING, success moves on to REGISTERED and failure falls
     * back to INITIALIZED; drainPending starts a registration only from INITIALIZED.
     */
    static final int STATE_INITIALIZED = 0;
    static final int STATE_REGISTERING = 1;
    static final int STATE_REGISTERED  = 2;

    /**
     * Starts as 0, which is STATE_INITIALIZED, because it is an int field.
     */
    private int state;
    /**
     * isReady and sendMessage call updateConnectivity, which overwrites this from the
     * ConnectivityManager, so a value passed to setConnected lasts only until the next check.
     */
    private boolean connected;
    /**
     * Stays 1 until a register response carries maxParallelOpenThreads.
     */
    private int maxParallelOpenThreads = 1;
    /**
     * FIFO of deferred work: each item either enqueues an already built request or starts an image
     * fetch, and drainPending removes and runs one item from the head per call.
     */
    private List<Runnable> pendingRequests;
    /**
     * Shared by fetchPreview, fetchSource and loadSource; it sends through requestQueue and takes
     * its headers from addHeaders.
     */
    ImageFetcher sourceFetcher;
    /**
     * These failure counters are shared by every preview fetch and every source fetch on this
     * instance; PreviewCallback and SourceCallback raise and reset them.
     */
    int previewRetries = 0;
    int sourceRetries = 0;


    /**
     * Connectivity is read first, so connected is valid from the start. The listener and header
     * provider read session only when they run, so attach must come before the first request or
     * image fetch.
     */
    MessagingApi(Context context) {
        this.context = context;
        this.updateConnectivity();

        // Runs for each request added to the queue, including deferred ones when their wrapper
        // finally enqueues them, so the JWT header reflects the session at send time, not at build
        // time.
        this.requestQueue = RequestQueues.newQueue(context.getApplicationContext(), new RequestQueues.RequestListener() {
            @Override
            public void onRequestAdded(Request<?> request) {

                if (session.getDelegate() != null) {
                    session.getDelegate().onRequestStarted(session);
                }

                if (request instanceof BaseRequest) {
                    addJwtHeader((BaseRequest)request);
                }
            }
        });
        this.pendingRequests = new LinkedList<>();

        ImageFetcher.RequestState state = new ImageFetcher.RequestState();
        // The provider builds a fresh map from addHeaders on every call, so image requests get the
        // current locale and JWT.
        state.headers = new ImageRequest.HeadersProvider() {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                return headers;
            }
        };

        BitmapLruCache cache = new BitmapLruCache(BitmapLruCache.getCacheSize(context));
        sourceFetcher = new ImageFetcher(state, requestQueue, cache);
    }

    private String buildUrl(String method) {
        // Uses the session's host name when it is set, otherwise derives one from the domain name
        // plus a fixed suffix.
        String hostname = this.session.getHostName() != null ? this.session.getHostName() : this.session.getDomainName() + ".messaging.service.example";
        return String.format(ENDPOINT, hostname, API_VERSION, method);
    }

    /**
     * Cancels all requests tagged with this instance and drops the pending ones.
     */
    void cancelAll() {
        // This works because enqueueRequest tags each request it adds with this instance. Clearing
        // the list drops deferred work without calling any of its callbacks.
        this.requestQueue.cancelAll(this);
        pendingRequests.clear();
    }

    boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
        // Reconnecting at once runs one pending item, or starts registration if the state is still
        // initialized.
        if (connected) drainPending();
    }

    /**
     * Update internal connection state (connected or not ?)
     */
    void updateConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        connected = ((networkInfo != null) && networkInfo.isConnected());
    }

    /**
     * Configures the request and adds it to the request queue
     */
    private void enqueueRequest(BaseRequest<?> request) {
        // With caching off, every call reaches the server. Each attempt times out after 30 s, and
        // Volley retries up to three more times, growing the timeout by the default backoff
        // multiplier.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // cancelAll matches requests on this tag.
        request.setTag(this);
        requestQueue.add(request);

    }

    /**
     * Reports onQueued and appends a wrapper to the tail of pendingRequests; the request is
     * untouched until drainPending runs the wrapper, which then sends it through enqueueRequest
     * like a direct send.
     */
    private void deferRequest(final BaseRequest<?> request, JsonCallback<?> callback) {
        if (callback != null) callback.onQueued();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                enqueueRequest(request);
            }
        };
        pendingRequests.add(runnable);
    }

    /**
     * Writes one part: a boundary line, a Content-Disposition naming the field (default "file")
     * with an optional filename, the Content-Type, binary transfer encoding, and then the body.
     * Parts after the first pass onNewLine so a CRLF ends the previous body. filename must be
     * non-null, and an empty one leaves out the filename attribute.
     */
    private static void writeMultipartPart(Object data, ByteArrayOutputStream stream, byte[] payload, String name, String contentType, String filename, boolean onNewLine) throws IOException {
        String disposition = name != null ? name : "file";

        String header = String.format(
                "%s--%s\r\nContent-Disposition: form-data; name=\"%s\"%s\r\nContent-Type: %s\r\nContent-Transfer-Encoding: binary\r\n\r\n",
                onNewLine ? "\r\n" : "", MULTIPART_BOUNDARY, disposition, filename.length() > 0 ? String.format("; filename=\"%s\"", filename) : "", contentType);

        // Text parts pass payload as null, and data's string form is written right after the
        // header; binary parts ignore data and write the raw bytes. E.g. data {"a":1} under name
        // "message" gives the header followed by {"a":1} in UTF-8.
        if (payload == null) {
            header = header + data;
            byte[] payloadBytes = header.getBytes(Charset.forName("UTF-8"));
            stream.write(payloadBytes);
        } else {
            byte[] headerBytes = header.getBytes(Charset.forName("UTF-8"));
            stream.write(headerBytes);
            stream.write(payload);
        }
    }

    /**
     * Any callback that is not a JsonCallback is cast to ResultCallback. ApiError parses the body
     * into error and localizedError "Source disabled" with status 0, since the body has no status
     * field. A null callback, as register passes, only logs.
     */
    private<T> void respondDisabled(T defaultCallback, String request) {
        String jsonError = "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}";
        if (request != null) SdkLog.debug("Request \"/" + request + "\" Error: 0 and Source disabled");
        if (defaultCallback != null) {
            if (defaultCallback instanceof JsonCallback) {
                JsonCallback<?> callback = (JsonCallback<?>) defaultCallback;
                callback.onError(new ApiError(0, jsonError));
            } else {
                ResultCallback<?> callback = (ResultCallback<?>) defaultCallback;
                callback.onError(new ApiError(0, jsonError));
            }
        }
    }

    private void runWhenReady(Runnable runnable, ResultCallback<ImageData> resultCallback) {
        // Work runs at once only if the SDK is ready and nothing is waiting, so it never overtakes
        // earlier deferred work; otherwise it reports onQueued and waits its turn.
        if (isReady() && pendingRequests.isEmpty()) {
            runnable.run();
        } else {
            if (resultCallback != null) resultCallback.onQueued();
            pendingRequests.add(runnable);
        }
    }

    private void addHeaders(HashMap<String, String> headers) {
        // Takes only the language code of the default locale, e.g. "fr".
        String locale = Locale.getDefault().getLanguage().replace("_","-");
        headers.put("Accept-Language", locale);
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Content-Type", "application/json");
        headers.put("X-Mitanix-Platform", "android");
        headers.put("X-Mitanix-Version", "2.3.3");
        String jwt = session.getJwt();
        // The JWT header is added only when the session has one.
        if (jwt != null) headers.put("X-DML-JWT", jwt);
    }

    /**
     * Keeps the current value when the key is absent; optInt falls back to 1 if the value cannot
     * be read as an int.
     */
    private void applyMaxParallelOpenThreads(JSONObject json) {
        if (!json.has("maxParallelOpenThreads")) {
            return;
        }
        maxParallelOpenThreads = json.optInt("maxParallelOpenThreads", 1);
    }

    /**
     * Called for each BaseRequest as it is added to the queue, so the JWT is read from the session
     * at that moment.
     */
    private void addJwtHeader(BaseRequest request) {
        String jwt = session.getJwt();
        if (jwt != null) {
            request.addHeader("X-DML-JWT", jwt);
        }
    }

    public int getMaxParallelOpenThreads() {
        return maxParallelOpenThreads;
    }

    /**
     * Queue or send a request according to the current status
     */
    private void sendOrQueue(BaseRequest<?> request, JsonCallback<?> callback) {
        // onSent fires before the ready check, so a deferred request reports onSent and then
        // onQueued.
        if (callback != null) callback.onSent();
        if (isReady()) {
            if (pendingRequests.isEmpty()) {
                // sending mode
                enqueueRequest(request);
            } else {
                // queuing mode
                deferRequest(request, callback);
                // Appending behind the existing items keeps arrival order; the drain then runs
                // only the head, which may be an older item instead of this request.
                drainPending();
            }
        } else {
            // The request waits until a later drainPending reaches it, triggered by
            // setConnected(true), markRegistered or a successful onNetworkDone.
            deferRequest(request, callback);
        }
    }

    /**
     * The unread count is applied first, then sourceInfo and "active", then the thread limit.
     */
    private void applyConfig(JSONObject response) {
        updateUnreadCount(response);
        applySourceInfo(response);
        applyMaxParallelOpenThreads(response);
    }

    /**
     * Success runs one pending item, or registers if the state is still initialized, while failure
     * leaves the list alone. The delegate's onRequestFinished fires either way, pairing with
     * onRequestStarted from the queue listener.
     */
    void onNetworkDone(boolean success) {
        if (success) drainPending();
        if (this.session.getDelegate() != null) this.session.getDelegate().onRequestFinished(session);
    }

    // Source Info
    private void applySourceInfo(JSONObject response) {
        // Each key is applied on its own; a field of the wrong type is printed and skipped without
        // stopping the other.
        if (response.has("sourceInfo")) {
            try {
                JSONObject sourceInfo = response.getJSONObject("sourceInfo");
                session.components.backend.getCacheStore().update(sourceInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (response.has("active")) {
            try {
                // This writes the static flag, so it switches every instance on or off.
                enabled = response.getBoolean("active");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Unread count
    private void updateUnreadCount(JSONObject response) {
        // Hands the whole register response to the message store along with the controller's read
        // listener.
        session.components.backend.getMessageStore().updateUnreadCount(response, MitanixController.getInstance().getReadListener());
    }

    private void drainPending() {
        if (pendingRequests == null) return;
        // Runs only one item per call; later items run as later successful responses call back in.
        // While REGISTERING nothing happens, so items wait for the register response.
        if (state == STATE_REGISTERED) {
            // registration is done: run the next pending request
            if (pendingRequests.size() > 0) {
                Runnable runnable = pendingRequests.get(0);
                pendingRequests.remove(0);
                runnable.run();
            }

        } else if (state == STATE_INITIALIZED) {
            // state is initialized (normal case, do register stuff)
            this.register(null);
        }
    }

    /**
     * Is the SDK ready to accept messages ?
     * @return true if it is ready, or false if it is not connected or register pending
     */
    private boolean isReady() {
        // check connection state
        updateConnectivity();
        // finally check
        return state == STATE_REGISTERED && connected;
    }

    /**
     * Called on register success before onNetworkDone, so a successful registration runs up to two
     * pending items: one here and one in onNetworkDone.
     */
    private void markRegistered() {
        state = STATE_REGISTERED;
        drainPending();
    }

    /**
     * Change SDK state.
     */
    public void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }

    /**
     * Register with the API.
     */
    public void register(final JsonCallback<JSONObject> callback) {
        if (!enabled) {
            respondDisabled(null, "register");
            return;
        }
        state = STATE_INITIALIZED;
        JSONObject params = new JSONObject();
        try {
            // Push token and user name are sent only when non-empty.
            if (!session.getPushToken().isEmpty()) {
                params.put("deviceToken", session.getPushToken());
            }
            if (!session.getUserName().isEmpty()) {
                params.put("userName", session.getUserName());
            }

            // Sent in the form "MANUFACTURER MODEL; RELEASE".
            params.put("deviceInfo", String.format("%s %s; %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
            params.put("appId", appInfo.packageName);
            params.put("appVersion", appInfo.packageVersion);
            params.put("pushNotificationService", session.getPushService());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest request = new JsonRequest(Request.Method.POST, buildUrl("/register"), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SdkLog.debug("Register: success: " + response);
                // Config is applied before markRegistered, so the enabled flag and thread limit
                // are current when pending work starts.
                applyConfig(response);
                markRegistered();
                onNetworkDone(true);
                if (callback != null) callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Going back to INITIALIZED lets the next drainPending try to register again.
                state = STATE_INITIALIZED;
                // The body is decoded with the platform default charset, only for the log.
                if (error != null && error.networkResponse != null) SdkLog.debug("Register: failed: " + error.networkResponse.statusCode + " and " + new String(error.networkResponse.data));
                onNetworkDone(false);
                if (callback != null) {
                    ApiError mainError = ApiError.fromNetworkError(error);
                    callback.onError(mainError);
                }
            }
        });

        state = STATE_REGISTERING;
        enqueueRequest(request);
    }

    /**
     * Used for image results: onResult carries a bitmap, onEmpty means the fetch gave no bitmap,
     * onQueued means the work was deferred.
     */
    public interface ResultCallback<T> {
        void onResult(T result, boolean fromCache);
        void onQueued();
        void onEmpty();
        void onError(ApiError error);
    }

    /**
     * onSent comes when a request is handed over for sending and onQueued when it is deferred;
     * onSuccess and onError come from the response listeners.
     */
    public interface JsonCallback<T> {
        void onError(ApiError error);
        void onSuccess(T result);
        void onQueued();
        void onSent();
    }

    /**
     * Posts the message to /messages as a multipart body holding the JSON message and any
     * attachment bytes. It does not check enabled; its response updates the flag instead.
     * Connection failures are resent through RetryErrorListener.
     */
    public void sendMessage(final Message message, final JsonCallback<JSONObject> callback) {
        JSONObject payload = new JSONObject();

        // Captured before sending so the success handler can tell whether the context changed
        // while the request was in flight.
        final JSONObject messageContext = this.session.getMessageContextInfo();
        try {
            payload.put("uuid", message.uuid);
            payload.put("sender", message.sender);
            if (message.text != null && !message.text.isEmpty()) payload.put("text", message.text);
            if (message.location != null) payload.put("location", message.location.toJson());
            // Every attachment is described in the JSON, but only those with data get a binary
            // part below.
            if (message.attachments.count() > 0) payload.put("attachments", message.attachments.toJson());
            if (this.session.getMessageContextInfo() != null) payload.put("context", this.session.getMessageContextInfo());
            // Reply fields are sent only when both structuredReplyUuid and inReplyToUuid are non-empty.
            if ((message.structuredReplyUuid != null) && (message.structuredReplyUuid.length() > 0) && (message.inReplyToUuid != null) && (message.inReplyToUuid.length() > 0)) {
                payload.put("structured_reply_uuid", message.structuredReplyUuid);
                payload.put("in_reply_to_uuid", message.inReplyToUuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The JSON message is always the first part, so it alone has no leading CRLF.
            writeMultipartPart(payload, stream, null, "message", "application/json", "", false);
            if (message.threadUuid != null) {
                writeMultipartPart(message.threadUuid, stream, null, "threadUuid", "application/json", "", true);
            }

            if (message.attachments.count() > 0) {
                for (Attachment attachment : message.attachments.getAttachments()) {
                    if (attachment.data != null) {
                        // The field is the attachment uuid and the filename is uuid.kind, e.g.
                        // uuid "a1" with kind IMAGE gives "a1.IMAGE"; payload is ignored here
                        // because bytes are given.
                        writeMultipartPart(payload, stream, attachment.data, attachment.uuid, attachment.contentType, attachment.uuid + "." + attachment.kind.name(), true);
                    }
                }
            }

            // The closing boundary ends the body after the last part.
            String postData = String.format("\r\n--%s--", MULTIPART_BOUNDARY);
            stream.write(postData.getBytes(Charset.forName("UTF-8")));

            // payload goes to JsonRequest, but getBody below replaces the body with the multipart
            // bytes in stream.
            BaseRequest<JSONObject> request = new JsonRequest(Request.Method.POST, buildUrl("/messages"), payload, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    SdkLog.debug("Request \"/sendMessages\" success: " + response);
                    enabled = response.optBoolean("active", true);
                    onNetworkDone(true);
                    // Clears the session context only if its JSON text still matches what was
                    // sent, so a context set meanwhile is kept for the next message.
                    if ((messageContext != null) && (MessagingApi.this.session.getMessageContextInfo() != null) && (MessagingApi.this.session.getMessageContextInfo().toString().equals(messageContext.toString()))) {
                        MessagingApi.this.session.setMessageContextInfo(null);
                    }
                    // callback is used without a null check here and in the IOException path, so
                    // sendMessage needs a non-null callback.
                    callback.onSuccess(response);
                }
            }, new RetryErrorListener(this, message, callback)) {
                @Override
                public byte[] getBody() {
                    return stream.toByteArray();
                }
            };

            request.addHeader("Accept-Encoding", "gzip,deflate");
            request.addHeader("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
            SdkLog.debug("Request \"/sendMessages\" sent !");
            updateConnectivity();
            // Offline sends skip the pending list and go straight to Volley; the error comes back
            // through RetryErrorListener, which resends on status -3.
            if (!connected) {
                if (callback != null) callback.onSent();
                enqueueRequest(request);
            } else {
                // Online, the usual ready check applies, so the message may still wait for
                // registration or for earlier work.
                sendOrQueue(request, callback);
            }
        } catch (IOException ioe) {
            SdkLog.debug("Request \"/sendMessages\" failed ! " + ioe.getLocalizedMessage());
            // Status -4 marks a failure to build the body; the exception message is used as both
            // error and localized error.
            callback.onError(new ApiError(-4, ioe.getLocalizedMessage(), ioe.getLocalizedMessage()));
        }
    }

    /**
     * Must run before any request is added: the queue listener, header provider and buildUrl read
     * session, and register reads appInfo.
     */
    void attach(MitanixController session, MitanixController.SdkComponents info) {
        this.session = session;
        this.appInfo = info;
    }

    /**
     * since and until are left out of the query when they are 0, the thread filter is added only
     * when the session has threads enabled, and limit is always sent.
     */
    public void fetchMessages(int pageSize, long since, long until, String threadUuid, final JsonCallback<JSONObject> callback) {
        /**
         * Check if Source is disabled
         */
        if (!enabled) { respondDisabled(callback, "messages"); return; }

        String method = "/messages?";
        String endpoint = buildUrl(method);
        List<String> query = new ArrayList<>();
        if (session.getThreadsEnabled() && threadUuid != null) {
            query.add("threadUuid=" + threadUuid);
        }
        if (since != 0) {
            query.add(String.format(Locale.getDefault(), "since=%d", since));
        }
        if (until != 0) {
            query.add(String.format(Locale.getDefault(), "until=%d", until));
        }
        query.add("limit=" + pageSize);

        // E.g. pageSize 20, since 1000, until 0 and no thread give
        // .../api/1.0/messages?since=1000&limit=20; the "?" is already in the method path.
        String url = endpoint + TextUtils.join("&", query);

        BytesRequest request = new BytesRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // When decoding or parsing fails, the exception is logged, the queue moves on and
                // onError is called.
                try {
                    SdkLog.debug("Request \"/messages\" success: " + new String(response, "UTF-8") );
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    onNetworkDone(true);
                    callback.onSuccess(json);
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    onNetworkDone(true);
                    callback.onError(ApiError.fromNetworkError(new ParseError(e)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure does not drain the pending list.
                onNetworkDone(false);
                callback.onError(MessagingApi.ApiError.fromNetworkError(error));
            }
        });

        SdkLog.debug("Request \"/messages\" sent ! -> " + url);
        sendOrQueue(request, callback);
    }

    /**
     * GETs /threads and passes the parsed JSON object to the callback.
     */
    public void fetchThreads(final JsonCallback<JSONObject> callback) {
        /**
         * Check if Source is disabled
         */
        if (!enabled) { respondDisabled(callback, "threads"); return; }

        String method = "/threads";
        String url = buildUrl(method);

        BytesRequest request = new BytesRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response)
            {
                // No onNetworkDone call here, so this response neither drains nor signals the
                // delegate. A parse failure calls onError.
                try {
                    String body = new String(response, "UTF-8");
                    SdkLog.debug("Request \"/threads\" success: " + body);
                    JSONObject json = new JSONObject(body);
                    callback.onSuccess(json);
                } catch (UnsupportedEncodingException | JSONException e) {
                    callback.onError(ApiError.fromNetworkError(new ParseError(e)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(MessagingApi.ApiError.fromNetworkError(error));
            }
        });
        sendOrQueue(request, callback);
    }

    /**
     * Preview Fetcher
     */
    public void fetchPreview(Attachment attachment, ResultCallback<ImageData> callback) {
        /**
         * Check if Source is disabled
         */
        if (!enabled) { respondDisabled(callback, "previewURL"); return; }

        Runnable runnable = new PreviewRunnable(this, attachment, callback);
        runWhenReady(runnable, callback);
    }

    /**
     * Preview Source Fetcher
     */
    public void fetchSource(String imageUrl, ResultCallback<ImageData> callback) {
        Runnable runnable = new SourceRunnable(this, imageUrl, callback);
        runWhenReady(runnable, callback);
    }


    /**
     * Fetches a URL through the shared fetcher. There is no retry and no onNetworkDone.
     */
    public void loadSource(final String url, final ResultCallback<ImageData> callback) {
        runWhenReady(new Runnable() {

            @Override
            public void run() {
                ImageFetcher.ResultCallback imageCallback = new ImageFetcher.ResultCallback()
                {
                    @Override
                    public void onResult(ImageData result, boolean fromCache)
                    {
                        // A result without a bitmap counts as empty.
                        if ((result == null) || (result.bitmap == null))
                        {
                            callback.onEmpty();
                        } else
                        {
                            callback.onResult(result, fromCache);
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        MessagingApi.ApiError mainError = MessagingApi.ApiError.fromNetworkError(error);
                        callback.onError(mainError);
                    }
                };
                MessagingApi.this.sourceFetcher.fetch(url, imageCallback);
            }
        }, callback);
    }

    /**
     * Mark Messages as Read
     */
    public void markMessagesRead(List<Message> messages, final JsonCallback<JSONObject> callback) {
        /**
         * Check if Source is disabled
         */
        if (!enabled) { respondDisabled(callback, "markReadMessages"); return; }

        JSONObject payload = new JSONObject();

        long lastMessageDate = 0;
        JSONArray uuids = new JSONArray();
        for (Message message : messages) {
            // E.g. dates 100, 250 and 180 give lastReadMessageDate 250.
            lastMessageDate = Math.max(lastMessageDate, message.date);
            uuids.put(message.uuid);
            SdkLog.debug("markReadMessages: add message: " + message.text);
        }

        try {
            payload.put("readMessageUUIDs", uuids);
            payload.put("lastReadMessageDate", lastMessageDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SdkLog.debug("markReadMessages: messages: " + messages.size() + " and " + payload);

        JsonRequest request = new JsonRequest(Request.Method.POST, buildUrl("/mark_messages"), payload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                SdkLog.debug("markReadMessages: success: " + response);
                onNetworkDone(true);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                MessagingApi.ApiError mainError = MessagingApi.ApiError.fromNetworkError(error);
                // Here the error is reported before onNetworkDone, so the callback runs before the
                // delegate hears that the request finished.
                callback.onError(mainError);
                onNetworkDone(false);
           }
        });

        SdkLog.debug("markReadMessages sent !");
        sendOrQueue(request, callback);
    }

    /**
     * Error passed to callbacks: status is an HTTP code or a negative local code, and error and
     * localizedError come from the server's JSON body when it has them.
     */
    static public class ApiError {

        public int status;
        public String error;
        public String localizedError;

        /**
         * Parses rawJson as a server error body. Missing fields become "", and a "status" field
         * overrides the given status. A body that is not a JSON object is kept whole as error,
         * with the given status.
         */
        private ApiError(int status, String rawJson) {
            try {
                JSONObject json = new JSONObject(rawJson);
                if (json.has("error")) this.error = json.getString("error");
                else this.error = "";

                if (json.has("localizedError")) this.localizedError = json.getString("localizedError");
                else this.localizedError = "";

                // getString returns a number as text, so both 401 and "401" parse to 401.
                if (json.has("status")) this.status = Integer.parseInt(json.getString("status"));
                else this.status = status;
            } catch (JSONException e) {
                this.status = status;
                this.error = rawJson;
                this.localizedError = "";
            }
        }

        private ApiError(int status, String error, String localizedError) {
            this.status = status;
            this.error = error;
            this.localizedError = localizedError;
        }

        static public ApiError fromNetworkError(VolleyError networkError) {
            NetworkResponse networkResponse = networkError.networkResponse;
            ApiError mainError;

            // With no response, the status comes from the error's class. Callers retry on -3.
            if (networkResponse == null) {
                // -1 covers any other failure without a response, and -2 a timeout.
                int status = -1;
                if (networkError instanceof NoConnectionError) status = -3;
                else if (networkError instanceof TimeoutError) status = -2;
                mainError = new ApiError(status, "", "");
            } else {
                // E.g. a 403 with body {"error":"forbidden"} gives status 403, error "forbidden"
                // and localizedError "".
                mainError = new ApiError(networkResponse.statusCode, new String(networkError.networkResponse.data));
            }
            SdkLog.debug("Request Error:" + mainError.status + " and " + mainError.error + " and " + mainError.localizedError );
            return mainError;
        }
    }
}
