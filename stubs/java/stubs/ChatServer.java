// A stand-in for the chat service that the SDK calls, not the service itself: see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat service's messaging API, which the chat SDK (MessagingApi) reaches at
 * https://{host}/api/1.0/... : POST /register, GET and POST (multipart) /messages, POST
 * /mark_messages, GET /threads, and GET /files/{uuid} for the attachment URLs it hands out. It
 * keeps what it is sent in memory and answers from that. Agent messages come from
 * addAgentMessage (or, started from main, from a file of one JSON message a line).
 *
 * It listens on https://localhost:443 with the certificate for "localhost" that build/android.sh
 * makes with keytool into test-classes/stubs/localhost.p12 (password "changeit"); start() makes
 * this JVM's HTTPS connections trust it. Robolectric tests that use it need
 * {@code @ConscryptMode(ConscryptMode.Mode.OFF)}: the JDK's TLS fails under Conscrypt.
 */
public class ChatServer {
    public static final int PORT = 443;
    private static final String API = "/api/1.0";

    /** One request as it came: method, path, query, the X-DML-JWT header and the JSON body. */
    public static class Call {
        public final String method, path, query, jwt;
        public final JSONObject body;

        Call(String method, String path, String query, String jwt, JSONObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.jwt = jwt;
            this.body = body;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Every message, oldest first, as answered by GET /messages. */
    public final List<JSONObject> messages = new ArrayList<>();
    public final Set<String> read = new HashSet<>();
    /** Keys /threads adds to a thread's summary ("closed", "companyTitle", "companySubtitle"), by thread uuid. */
    public final Map<String, JSONObject> threadInfo = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private boolean active = true;
    private String failCall;
    private int failStatus;
    private long lastDate;
    private final HttpsServer server;

    private ChatServer(HttpsServer server) {
        this.server = server;
    }

    /** Binds port 443 (waiting up to 3 minutes while another run holds it) and starts serving. */
    public static ChatServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ChatServer.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        HttpsServer https = null;
        for (int i = 0; https == null; i++) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (i == 360) throw e;
                Thread.sleep(500);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ChatServer chat = new ChatServer(https);
        https.createContext(API, chat::handle);
        https.start();
        return chat;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets everything, for the next test. */
    public synchronized void reset() {
        calls.clear();
        messages.clear();
        read.clear();
        threadInfo.clear();
        files.clear();
        active = true;
        failCall = null;
    }

    /** "active" in every answer; false is the source's kill switch. */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** The next such request (e.g. "POST /messages") gets this HTTP status with an error body. */
    public synchronized void failNext(String call, int status) {
        failCall = call;
        failStatus = status;
    }

    /** Stores an agent message (text, structured_content, ...): sender, uuid and date are filled in when absent. */
    public synchronized JSONObject addAgentMessage(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        if (!message.has("sender")) message.put("sender", "agent");
        if (!message.has("userName")) message.put("userName", "Agent");
        return store(message, message.optString("threadUuid", null));
    }

    /** Stores a file to serve at /files/{uuid} (for agent attachments) and returns its URL. */
    public synchronized String addFile(String uuid, String contentType, byte[] data) {
        files.put(uuid, data);
        fileTypes.put(uuid, contentType);
        return "https://localhost" + API + "/files/" + uuid;
    }

    public synchronized int unreadCount() {
        int count = 0;
        for (JSONObject message : messages) {
            if (!"user".equals(message.optString("sender")) && !read.contains(message.optString("uuid"))) count++;
        }
        return count;
    }

    private JSONObject store(JSONObject message, String threadUuid) throws JSONException {
        if (!message.has("uuid")) message.put("uuid", UUID.randomUUID().toString());
        // Each message its own second, so since/until (exclusive, in seconds) never split equal dates.
        lastDate = Math.max(Instant.now().getEpochSecond(), lastDate + 1);
        message.put("date", lastDate);
        message.put("threadUuid", threadUuid != null ? threadUuid : "main");
        messages.add(message);
        return message;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        byte[] answer = null;
        String answerType = "application/json; charset=utf-8";
        try {
            JSONObject json = null;
            Map<String, byte[]> parts = null;
            if (contentType.startsWith("multipart/form-data")) {
                parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
                json = new JSONObject(new String(parts.get("message"), StandardCharsets.UTF_8));
            } else if (body.length > 0) {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
            calls.add(new Call(method, path, query, exchange.getRequestHeaders().getFirst("X-DML-JWT"), json));
            JSONObject out = new JSONObject().put("active", active);
            if ((method + " " + path).equals(failCall)) {
                status = failStatus;
                failCall = null;
                out.put("error", "Server error").put("localizedError", "Server error").put("status", status);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                answer = files.get(path.substring(7));
                answerType = fileTypes.get(path.substring(7));
            } else if (path.equals("/register") && method.equals("POST")) {
                out.put("maxParallelOpenThreads", 3);
            } else if (path.equals("/messages") && method.equals("POST")) {
                out.put("message", postMessage(json, parts, exchange));
            } else if (path.equals("/messages") && method.equals("GET")) {
                getMessages(params(query), out);
            } else if (path.equals("/mark_messages") && method.equals("POST")) {
                JSONArray uuids = json.getJSONArray("readMessageUUIDs");
                for (int i = 0; i < uuids.length(); i++) read.add(uuids.getString(i));
            } else if (path.equals("/threads") && method.equals("GET")) {
                out.put("threads", threads());
            } else {
                status = 404;
                out.put("error", "Not found").put("localizedError", "Not found");
            }
            if (answer == null) answer = out.put("unreadCount", unreadCount()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = ("{\"error\":\"" + e.getClass().getSimpleName() + "\",\"localizedError\":\"Bad request\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", answerType);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Keeps the message part with the server's own date; attachment bytes come from their parts (or base64 "data"). */
    private JSONObject postMessage(JSONObject sent, Map<String, byte[]> parts, HttpExchange exchange) throws JSONException {
        JSONObject message = new JSONObject();
        for (String key : new String[] {"uuid", "text", "location", "structured_reply_uuid", "in_reply_to_uuid", "context"}) {
            if (sent.has(key)) message.put(key, sent.get(key));
        }
        message.put("sender", "user").put("userName", userName(exchange.getRequestHeaders().getFirst("X-DML-JWT")));
        JSONArray attachments = sent.optJSONArray("attachments");
        if (attachments != null) {
            JSONArray kept = new JSONArray();
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + API + "/files/";
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                String uuid = attachment.getString("uuid");
                byte[] data = parts.containsKey(uuid) ? parts.get(uuid) : Base64.getDecoder().decode(attachment.optString("data", ""));
                files.put(uuid, data);
                fileTypes.put(uuid, attachment.optString("contentType", "application/octet-stream"));
                attachment.remove("data");
                attachment.remove("thumbnail");
                kept.put(attachment.put("length", data.length).put("dataURL", base + uuid).put("previewURL", base + uuid));
            }
            message.put("attachments", kept);
        }
        byte[] thread = parts == null ? null : parts.get("threadUuid");
        return store(message, thread == null ? null : new String(thread, StandardCharsets.UTF_8).trim());
    }

    /** Newest first; since and until are exclusive dates in seconds; moreMessages when the limit cut some off. */
    private void getMessages(Map<String, String> params, JSONObject out) throws JSONException {
        long since = Long.parseLong(params.getOrDefault("since", "0"));
        long until = Long.parseLong(params.getOrDefault("until", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
        String thread = params.get("threadUuid");
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.get(i);
            long date = message.getLong("date");
            if ((thread != null && !thread.equals(message.getString("threadUuid"))) || date <= since || (until != 0 && date >= until)) continue;
            if (page.length() == limit) {
                more = true;
                break;
            }
            page.put(message);
        }
        out.put("messages", page).put("moreMessages", more);
    }

    /** One summary a thread: its last message and unread count, newest thread first. */
    private JSONArray threads() throws JSONException {
        Map<String, JSONObject> summaries = new LinkedHashMap<>();
        for (JSONObject message : messages) {
            String uuid = message.getString("threadUuid");
            JSONObject summary = summaries.remove(uuid);
            if (summary == null) summary = new JSONObject().put("uuid", uuid).put("closed", false).put("unreadCount", 0);
            summary.put("lastMessageAt", message.getLong("date")).put("lastMessageSender", message.getString("sender"))
                    .put("lastMessageText", message.optString("text"));
            if (!"user".equals(message.getString("sender"))) {
                summary.put("agentName", message.optString("userName"));
                if (!read.contains(message.getString("uuid"))) summary.put("unreadCount", summary.getInt("unreadCount") + 1);
            }
            summaries.put(uuid, summary);
        }
        JSONArray threads = new JSONArray();
        List<JSONObject> list = new ArrayList<>(summaries.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject info = threadInfo.getOrDefault(list.get(i).getString("uuid"), new JSONObject());
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                list.get(i).put(key, info.get(key));
            }
            threads.put(list.get(i));
        }
        return threads;
    }

    /** The "userName" claim of the JWT, or "". */
    private static String userName(String jwt) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).optString("userName");
        } catch (RuntimeException | JSONException e) {
            return "";
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** Parts by name; the body is read as ISO-8859-1 so binary parts keep their bytes. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split("--" + boundary)) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            int nameAt = chunk.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = chunk.substring(nameAt + 6, chunk.indexOf('"', nameAt + 6));
            String content = chunk.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Serves until killed; each line of the optional file is an agent message. */
    public static void main(String[] args) throws Exception {
        ChatServer chat = start();
        if (args.length > 0) {
            for (String line : Files.readAllLines(Paths.get(args[0]))) {
                if (!line.isBlank()) chat.addAgentMessage(line);
            }
        }
        System.out.println("Chat stand-in on https://localhost:" + PORT + API);
    }
}
