package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.ImageData;
import app.chat.pages.Attachment;
import app.chat.pages.ConversationManager;
import app.chat.pages.ConversationSummary;
import app.chat.pages.Location;
import app.chat.pages.Message;
import app.chat.pages.MessageTimeline;
import app.chat.pages.UnreadManager;

import com.android.volley.ParseError;
import com.mitanix.dimelosdk.main.MessagingApi.ApiError;
import com.mitanix.dimelosdk.main.MessagingApi.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the chat server: fetches threads, loads the messages of
 * threads and sends messages.
 */
public class ChatManager {
    /**
     * Date of a message taken from a fetch result; 0 means unset. Incremental fetches and the
     * fetches after a send start from it.
     */
    long cursor;
    /**
     * Set to true after the first successful fetchMessages. Logout, reset and clearSession set it
     * back to false.
     */
    private Boolean initialized = false;
    private final MessagingApi server;
    private final DraftPreferences storage;
    private final MessageTimeline threadStore;
    private final UnreadManager messageStore;
    private final ConversationManager cacheStore;

    ChatManager(Context context, MitanixController.SdkComponents components) {
        this.server = components.api;
        this.storage = new DraftPreferences(context);
        this.threadStore = new MessageTimeline(this, storage);
        this.messageStore = new UnreadManager(storage);
        this.cacheStore = new ConversationManager(storage);
    }

    /**
     * The message is appended to the timeline before the request, so it is there even if the send
     * fails. The send outcome goes to callback.
     */
    private Message queueMessage(String text,
                                 ImageData image,
                                 String localPath,
                                 Location location,
                                 String threadUuid,
                                 boolean threadClosed,
                                 final SendCallback<Void> callback) {
        Message newMessage = new Message(threadUuid, threadClosed, text, image, localPath, location);
        getThreadStore().appendMessage(newMessage);
        sendMessageRequest(newMessage, callback);

        return newMessage;
    }

    /**
     * Like queueMessage, but the thread is never marked closed, and the message carries the
     * uuids of the structured item and message it answers.
     */
    private Message queueMessageWithMeta(String text,
                                 String structuredReplyUuid,
                                 String inReplyToUuid,
                                 ImageData image,
                                 String localPath,
                                 Location location,
                                 String threadUuid,
                                 final SendCallback<Void> callback) {
        Message newMessage = new Message(threadUuid, false, text, image, localPath, location);
        newMessage.structuredReplyUuid = structuredReplyUuid;
        newMessage.inReplyToUuid = inReplyToUuid;
        getThreadStore().appendMessage(newMessage);
        sendMessageRequest(newMessage, callback);

        return newMessage;
    }

    /**
     * Find the ConversationSummary that matches the given threadUuid from the threads.
     */
    public ConversationSummary findThread(String threadUuid, List<ConversationSummary> threads) {
        // The first match wins. Returns null when the list is empty or nothing matches.
        for (ConversationSummary thread: threads) {
            if (thread.uuid.equals(threadUuid)) {
                return thread;
            }
        }

        return null;
    }

    /**
     * Send an image message
     *
     * @return The id of the first attachment of the queued message.
     */
    public String sendMessageAndGetId(ImageData image,
                                      String localPath,
                                      String threadUuid,
                                      SendCallback<Void> callback) {
        Message msg = queueMessageWithMeta(null, null, null, image, localPath, null, threadUuid, callback);
        // The queued message must have at least one attachment, otherwise get(0) throws.
        return msg.attachments.getAttachments().get(0).uuid;
    }

    public String getLastAgentName(String threadUuid) {
        return threadStore.getLastAgentName(threadUuid);
    }

    /**
     * Send a text message, with the uuids of the structured item and message it answers, if any.
     *
     * @return The id of the queued message.
     */
    public String sendTextMessage(String text, String structuredReplyUuid, String inReplyToUuid,
                                  String threadUuid, SendCallback<Void> callback) {
        Message msg = queueMessageWithMeta(text, structuredReplyUuid, inReplyToUuid, null, null, null, threadUuid, callback);
        return msg.uuid;
    }

    /**
     * Send a message and return its id.
     *
     * @return The id of the queued message.
     */
    public String sendFlaggedMessage(String text, boolean threadClosed, String threadUuid, SendCallback<Void> callback) {
        Message msg = queueMessage(text, null, null, null, threadUuid, threadClosed, callback);
        return msg.uuid;
    }

    public void saveTimeline() {
        getThreadStore().saveAll(true);
    }

    /**
     * Fetches up to `limit` messages from the server and passes them to the callback.
     *
     * Asynchronous
     */
    public void fetchMessages(final int limit,
                              final long startDate,
                              final long endDate, String threadUuid,
                              final MessagesCallback callback) {
        server.fetchMessages(limit, startDate, endDate, threadUuid, new JsonCallback<JSONObject>() {

            @Override
            public void onSent() {
                callback.onSent();
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onSuccess(JSONObject response) {
                getMessageStore().updateUnreadCount(response, MitanixController.getInstance().getReadListener());
                List<Message> messages = threadStore.parseMessagesResponse(response);

                // read the "moreMessages" and "threadClosed" flags
                boolean moreMessages = false;
                boolean threadClosed = false;
                try {
                    // A missing key leaves moreMessages false.
                    if (response.has("moreMessages")) {
                        moreMessages = response.getBoolean("moreMessages");
                    }

                    // threadClosed stays false unless threads are enabled and a threadUuid was
                    // given. A missing key also reads as false.
                    if (MitanixController.getInstance().getThreadsEnabled() && threadUuid != null) {
                        threadClosed = response.optBoolean("threadClosed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (messages != null && messages.size() > 0) {
                    // The cursor moves to the date of the last parsed message only when it is
                    // unset or the server sends moreMessages false. For example, dates 100, 200,
                    // 300 with moreMessages false give a cursor of 300.
                    if (cursor == 0 || !moreMessages) {
                        cursor = messages.get(messages.size()-1).date;
                    }
                }

                // Set even when the response holds no messages.
                initialized = true;
                callback.onMessages(messages, startDate, endDate, moreMessages, threadClosed);
            }
        });
    }

    public void fetchLatestMessages(int messageLimit, String threadUuid, MessagesCallback callback) {
        // Both dates are 0, so the request does not depend on the cursor.
        fetchMessages(messageLimit, 0, 0, threadUuid, callback);
    }

    /**
     * After a successful send, fetches up to 10 messages from the cursor so the cursor and unread
     * count catch up. Errors and the fetched list are ignored here.
     */
    public void sendMessage(final Message message) {
        sendMessageAfterInit(message, new SendCallback<Void>() {
            @Override
            public void onSent() {

            }

            @Override
            public void onError(Message message, ApiError error) {

            }

            @Override
            public void onQueued() {

            }

            @Override
            public void onResult(Void object) {
                fetchMessages(10, cursor, 0, null, new MessagesCallback() {
                    @Override
                    public void onSent() {

                    }

                    @Override
                    public void onError(ApiError error) {

                    }

                    @Override
                    public void onQueued() {

                    }

                    @Override
                    public void onMessages(List<Message> messages, long startDate, long endDate, boolean moreMessages, boolean threadClosed) {

                    }
                });
            }
        });
    }

    public void loadMessageImage(final Message message,
                                 final Attachment attachment,
                                 final Context context,
                                 final PictureCallback callback) {
        // With a null context the local lookup is skipped and the preview always comes from the
        // server.
        if (context != null) {
            // Check if the picture is stored locally
            Bitmap picture = attachment.loadBitmap(context);
            if (picture != null) {
                // A synced message with an unsynced attachment gets its
                // thumbnail from the server in the background.
                if (message.synced && !attachment.synced) {
                    server.fetchPreview(attachment, new MessagingApi.ResultCallback<ImageData>() {
                        @Override
                        public void onEmpty() {

                        }

                        @Override
                        public void onError(ApiError error) {

                        }

                        @Override
                        public void onQueued() {

                        }

                        @Override
                        public void onResult(ImageData object, boolean hit) {
                            attachment.setThumbnail(object.bitmap);
                            attachment.synced = true;
                        }
                    });
                }

                // A local copy is returned at once with hit true, even while the background
                // thumbnail fetch above is still running.
                ImageData data = new ImageData(picture, null);
                callback.onResult(data, true);
                return;
            }
        }

        server.fetchPreview(attachment, new MessagingApi.ResultCallback<ImageData>() {

            @Override
            public void onEmpty() {
                callback.onEmpty();
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onResult(ImageData data, boolean hit) {
                // The server path reports hit false. Unlike the background fetch, it does not mark
                // the attachment synced.
                attachment.setThumbnail(data.bitmap);
                callback.onResult(data, false);
            }
        });
    }

    /**
     * On failure the message is marked dirty and appended again, so it stays in the timeline for
     * resendPending.
     */
    void sendMessageRequest(final Message message, final SendCallback<Void> callback) {
        server.sendMessage(message, new JsonCallback<JSONObject>() {
            @Override
            public void onSent() {
                callback.onSent();
            }

            @Override
            public void onError(ApiError error) {
                message.dirty = true;
                getThreadStore().appendMessage(message);
                callback.onError(message, error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onSuccess(JSONObject data) {
                // When "active" is false, MessagingApi is disabled for everyone, which stops
                // resendPending, and the message is kept dirty. A missing key counts as active.
                // The unread count and onResult still follow.
                if (!data.optBoolean("active", true)) {
                    MessagingApi.enabled = false;
                    message.dirty = true;
                    getThreadStore().appendMessage(message);
                }

                getMessageStore().updateUnreadCount(data, MitanixController.getInstance().getReadListener());
                callback.onResult(null);
            }
        });
    }

    public void fetchThreads(final ThreadsCallback callback) {
        server.fetchThreads(new JsonCallback<JSONObject>() {

            @Override
            public void onSent() {
                callback.onSent();
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // If the response cannot be parsed, onError is called instead of onThreads.
                try {
                    ArrayList<ConversationSummary> threads = new ArrayList<>();
                    JSONArray threadsIn = response.getJSONArray("threads");

                    for (int i = 0; i < threadsIn.length(); i++) {
                        JSONObject resultObject = response.getJSONArray("threads").getJSONObject(i);
                        ConversationSummary conversationSummary = new ConversationSummary(resultObject);
                        threads.add(conversationSummary);
                    }

                    callback.onThreads(threads);
                } catch (JSONException e) {
                    callback.onError(ApiError.fromNetworkError(new ParseError(e)));
                }
            }
        });
    }

    public void loadPicture(String imageSource, final PictureCallback callback) {
        server.fetchSource(imageSource, new MessagingApi.ResultCallback<ImageData>() {

            @Override
            public void onEmpty() {
                callback.onEmpty();
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onResult(ImageData data, boolean hit) {
                // Unlike loadMessageImage, the server's hit flag is passed on unchanged.
                callback.onResult(data, hit);
            }
        });
    }

    /**
     * Marks the thread's stored messages read on the server, then locally. Calls onResult(false)
     * with no request when the thread has no stored messages.
     */
    public void markThreadRead(final String threadUuid, final ResultCallback<Boolean> callback) {
        final ArrayList<Message> messages = threadStore.getUnreadMessagesFrom(threadUuid);
        if (messages.isEmpty()) {
            callback.onResult(false);
            return;
        }

        server.markMessagesRead(messages, new JsonCallback<JSONObject>() {
            @Override
            public void onSent() {
                callback.onSent();
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {
                callback.onQueued();
            }

            @Override
            public void onSuccess(JSONObject object) {
                // Local read state changes only after the server confirms.
                threadStore.markAsRead(messages);
                getMessageStore().updateUnreadCount(object, MitanixController.getInstance().getReadListener());
                callback.onResult(true);
            }
        });
    }

    /**
     * Only errors and results reach callback. onEmpty and onQueued are dropped.
     */
    void loadPictureInternal(final String source, final MessagingApi.ResultCallback<ImageData> callback) {
        server.loadSource(source, new MessagingApi.ResultCallback<ImageData>() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }

            @Override
            public void onQueued() {

            }

            @Override
            public void onResult(ImageData object, boolean hit) {
                callback.onResult(object, hit);
            }
        });
    }

    /**
     * The device's stored push token.
     */
    public String getDeviceToken() {
        return storage.getDeviceToken();
    }

    /**
     * Retrieve messages from the cursor on, or the latest ones if none are stored
     */
    public void fetchIncrementalMessages(int size, String threadUuid, MessagesCallback callback) {
        // With stored messages, asks for messages from the cursor on, with no end date.
        if (threadStore.isEmpty()) {
            fetchLatestMessages(size, threadUuid, callback);
        } else {
            fetchMessages(size, cursor, 0, threadUuid, callback);
        }
    }

    /**
     * In state 0 the client registers first and sends only after registration succeeds. A failed
     * registration fails the send as sendMessageRequest does: the message is kept dirty for resend.
     */
    void sendMessageAfterInit(final Message msg, final SendCallback<Void> callback) {
        if (server.getState() == MessagingApi.STATE_INITIALIZED) {
            server.register(new JsonCallback<JSONObject>() {
                @Override
                public void onSent() {

                }

                @Override
                public void onError(ApiError error) {
                    msg.dirty = true;
                    getThreadStore().appendMessage(msg);
                    callback.onError(msg, error);
                }

                @Override
                public void onQueued() {

                }

                @Override
                public void onSuccess(JSONObject object) {
                    sendMessageRequest(msg, callback);
                }
            });
        } else {
            sendMessageRequest(msg, callback);
        }
    }

    /**
     * Unlike reset, this keeps the preferences and the cached uuid, and passes threadUuid to the
     * timeline reset.
     */
    public void logout(String threadUuid) {
        server.cancelAll();
        threadStore.reset(threadUuid);
        messageStore.resetUnreadCount();
        initialized = false;
    }

    public MessageTimeline getThreadStore() {
        return threadStore;
    }

    /**
     * Retrieve messages up to the first stored message, or the latest ones if none are stored
     */
    public void fetchEarlierMessages(int size, String threadUuid, MessagesCallback callback) {
        if (threadStore.isEmpty()) {
            fetchLatestMessages(size, threadUuid, callback);
        } else {
            Message msg = threadStore.getFirstMessage();
            // The end bound is the date of the first stored message.
            fetchMessages(size, 0, msg.date, threadUuid, callback);
        }
    }

    /**
     * Mark messages as read for thread
     */
    public void markThreadRead(String threadUuid) {
        final ArrayList<Message> messages = threadStore.getUnreadMessagesFrom(threadUuid);
        if (messages.isEmpty()) {
            return;
        }

        server.markMessagesRead(messages, new JsonCallback<JSONObject>() {
            @Override
            public void onSent() {

            }

            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onQueued() {

            }

            @Override
            public void onSuccess(JSONObject object) {
                threadStore.markAsRead(messages);
                getMessageStore().updateUnreadCount(object, MitanixController.getInstance().getReadListener());
            }
        });
    }

    /**
     * Get the stored messages
     */
    public ArrayList<Message> getMessages() {
        return threadStore.getMessages();
    }

    /**
     * Sends only the first unsynced message. SendRetryCallback calls back here for the next one,
     * so the chain runs until the list is empty, MessagingApi is disabled, the connection is down,
     * or an error has status -4.
     */
    void resendPending(final String threadUuid) {
        if (!MessagingApi.enabled) {
            return;
        }

        final List<Message> notSynced = threadStore.collectPendingMessages();
        if (notSynced.isEmpty()) {
            return;
        }

        server.updateConnectivity();
        if (!server.isConnected()) {
            return;
        }

        Message message = notSynced.get(0);
        SendRetryCallback sendCallback = new SendRetryCallback(this, threadUuid);
        sendMessageRequest(message, sendCallback);
    }

    public ConversationManager getCacheStore() {
        return cacheStore;
    }

    /**
     * Get the current loaded threads
     */
    public ArrayList<ConversationSummary> getThreads() {
        return threadStore.getNotices();
    }

    /**
     * Retrieve the unread message store
     */
    public UnreadManager getMessageStore() {
        return messageStore;
    }

    public Boolean isInitialized() {
        return initialized;
    }

    /**
     * Full reset: reopens preferences, cancels requests, reloads the timeline, and clears the
     * unread count and cached uuid. clearSession does the same but keeps the preferences and
     * cached uuid.
     */
    public void reset() {
        this.storage.openPreferences();
        server.cancelAll();
        threadStore.reload();
        messageStore.resetUnreadCount();
        cacheStore.clearUuid();
        initialized = false;
    }

    public void clearSession() {
        server.cancelAll();
        threadStore.reload();
        messageStore.resetUnreadCount();
        initialized = false;
    }

    public interface MessagesCallback {
        void onSent();
        void onError(ApiError error);
        void onMessages(List<Message> messages, long startDate, long endDate, boolean wantsMore, boolean threadClosed);
        void onQueued();
    }

    public interface ThreadsCallback {
        void onSent();
        void onThreads(List<ConversationSummary> summaryList);
        void onError(ApiError error);
        void onQueued();
    }

    public interface SendCallback<T> {
        void onSent();
        void onResult(T object);
        void onError(Message message, ApiError error);
        void onQueued();
    }

    public interface PictureCallback {
        void onEmpty();
        void onResult(ImageData data, boolean hit);
        void onError(ApiError error);
        void onQueued();
    }

    public interface ResultCallback<T> {
        void onSent();
        void onResult(T object);
        void onError(ApiError error);
        void onQueued();
    }
}
