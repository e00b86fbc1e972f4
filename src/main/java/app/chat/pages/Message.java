/*
 * Represents one chat message with its thread, sender, attachments, optional location and
 * structured content. There are three ways to build one: from a push notification Bundle, from a
 * message the user composes locally, or from stored JSON with an optional avatar object. toJson
 * writes the stored form that the JSON constructor reads back. The predicates report the sender,
 * whether attachments or a location are present, and which kind of structured content the message
 * holds.
 */
package app.chat.pages;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.utils.SdkLog;
import app.image.ImageData;

public class Message {

    public Long date;
    public String text;
    public String sender;
    public AttachmentList attachments;
    public String userName;
    public String uuid;
    public String inReplyToUuid;
    public String threadUuid;
    public String structuredReplyUuid;
    public Location location;
    public int retryCount;
    public boolean read;
    public boolean synced;
    public boolean dirty;
    public boolean hasAvatar;
    public Attachment avatarAttachment;
    public boolean tracked;
    public boolean threadClosed;
    // Structured message
    private boolean structured;
    public StructuredMessage structuredContent;
    public AttachmentList structuredAttachments;
    /**
     * Holds the raw structured_content object so that toJson can write it back unchanged.
     */
    private JSONObject structuredContentJson;

    private boolean hasAttachments;

    /**
     * Reads the JSON in appdata. It returns early, with most fields unset, if t is not m, if uuid
     * is missing, or if the sender code is unknown. t_uuid, tr and d are required: a missing one
     * throws and stops parsing.
     */
    public Message(Bundle data) {
        String appDataString = data.getString("appdata");
        SdkLog.debug("appDataString: " + appDataString + (data.containsKey("alert") ? " and alert: " + data.getString("alert") : ""));
        try {
            JSONObject dataJson = new JSONObject(appDataString);
            if (!dataJson.getString("t").equals("m")) {
                return;
            }
            if (!dataJson.has("uuid")) {
                return;
            }
            structured = dataJson.optBoolean("structured");
            // A missing sender code counts as agent.
            String senderCode = dataJson.has("s") ? dataJson.getString("s") : "a";
            switch (senderCode) {
                case "a":
                    this.sender = "agent";
                    break;
                case "u":
                    this.sender = "user";
                    break;
                case "s":
                    this.sender = "system";
                    break;
                default:
                    return;
            }
            if (dataJson.has("u")) {
                this.userName = dataJson.getString("u");
            }
            this.uuid = dataJson.getString("uuid");
            this.threadUuid = dataJson.getString("t_uuid");
            this.threadClosed = false;
            // The text comes from alert when present, otherwise from the alert field of the JSON
            // in aps, otherwise it is empty.
            if (data.containsKey("alert")) {
                this.text = data.getString("alert");
            } else if (data.containsKey("aps")) {
                JSONObject apsJson = new JSONObject(data.getString("aps"));
                this.text = apsJson.getString("alert");
            } else
                this.text = "";

            this.tracked = dataJson.getBoolean("tr");
            this.date = dataJson.getLong("d");
            if (dataJson.has("a")) {
                hasAttachments = dataJson.getBoolean("a");
            }
            hasAvatar = !dataJson.optString("avatar_url").isEmpty();
            this.attachments = new AttachmentList();
            this.synced = false;
            this.dirty = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.read = false;
    }

    public Message(String threadUuid, boolean threadClosed, String text, ImageData imageData, String localPath, Location location) {
        this(threadUuid, threadClosed, text, imageData, localPath, location, "user");

    }

    /**
     * The date is in seconds: a clock reading of 1,700,000,000,123 ms is stored as 1,700,000,000.
     * An attachment is added only when imageData actually holds an image. A locally composed
     * message starts out read and unsynced.
     */
    public Message(String threadUuid, boolean threadClosed, String text, ImageData imageData, String localPath, Location location, String sender) {
        this.uuid = UUID.randomUUID().toString();
        this.sender = sender;
        this.text = text == null ? "" : text;
        this.threadUuid = threadUuid;
        this.threadClosed = threadClosed;
        this.date = new Date().getTime() / 1000;
        this.userName = "";
        this.attachments = new AttachmentList();
        if (imageData != null && imageData.hasImage()) {
            attachments.addFromSource(imageData, localPath);
            hasAttachments = true;
        } else {
            hasAttachments = false;
        }
        if (location != null) {
            this.location = location;
        }
        this.read = true;
        this.synced = false;
        this.dirty = false;
    }

    Message(JSONObject json, JSONObject avatarObject) {
        this.attachments = new AttachmentList();
        this.structuredAttachments = new AttachmentList();
        parseJson(json, avatarObject);
    }

    /**
     * The avatar's previewUrl is replaced by its dataUrl, so the avatar displays from its data
     * URL.
     */
    private void parseJson(JSONObject json, JSONObject avatarObject) {
        try {
            if (json.has("userName")) {
                this.userName = json.getString("userName");
            }
            if (avatarObject != null) {
                this.avatarAttachment = new Attachment(avatarObject);
                this.avatarAttachment.previewUrl = this.avatarAttachment.dataUrl;
            }

            // Structured message
            JSONArray structuredAttachments = json.optJSONArray("structured_attachments");
            // Structured attachments are parsed before the structured content because
            // StructuredMessage receives this list.
            if (structuredAttachments != null) {
                this.structuredAttachments.addFromJson(structuredAttachments);
            }
            JSONObject structuredContent = json.optJSONObject("structured_content");
            structuredContentJson = structuredContent;
            if (structuredContent != null) {
                this.structuredContent = new StructuredMessage(structuredContent, this.structuredAttachments);
            }

            if (json.has("uuid")) {
                this.uuid = json.getString("uuid");
            }
            if (json.has("sender")) {
                this.sender = json.getString("sender");
            }
            if (json.has("date")) {
                this.date = json.getLong("date");
            }
            this.threadUuid = json.optString("threadUuid");
            this.threadClosed = json.optBoolean("threadClosed");
            if (json.has("text") && !json.isNull("text")) {
                // The text is rebuilt from its bytes decoded as UTF-8, which is why
                // UnsupportedEncodingException is caught here.
                this.text = new String(json.getString("text").getBytes(), "UTF-8");
            } else {
                this.text = "";
            }
            if (json.has("userName")) {
                this.userName = json.getString("userName");
            }
            if (json.has("location") && !json.isNull("location")) {
                this.location = new Location(json.getJSONObject("location"));
            }
            // hasAttachments tracks how many entries were parsed, so an empty attachments array
            // gives false.
            if (json.has("attachments")) {
                attachments.addFromJson(json.getJSONArray("attachments"));
                hasAttachments = attachments.count() > 0;
            } else {
                hasAttachments = false;
            }
            // read is true only when local_is_read is present and true. synced is true unless
            // synced_with_server is present and false, so a missing key counts as synced.
            this.read = json.has("local_is_read") && json.getBoolean("local_is_read");
            this.synced = !(json.has("synced_with_server") && !json.getBoolean("synced_with_server"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the first attachment's thumbnail and data. Both lists must hold at least one
     * attachment.
     */
    public void copyAttachmentFrom(AttachmentList attachmentList) {
        this.attachments.getAttachments().get(0).thumbnail = attachmentList.getAttachments().get(0).thumbnail;
        this.attachments.getAttachments().get(0).data = attachmentList.getAttachments().get(0).data;
    }

    public boolean isAttached() {
        return hasAttachments;
    }

    /**
     * Compares text, uuid, sender, userName, synced and date, all of which must be non-null on the
     * other message. Thread id and closed state are compared only when both messages have a thread
     * id. Read state, attachments and location are never compared.
     */
    public boolean isSameMessage(Message otherMessage) {
        boolean same = otherMessage.text.equals(this.text) &&
                otherMessage.uuid.equals(this.uuid) &&
                otherMessage.sender.equals(this.sender) &&
                otherMessage.userName.equals(this.userName) &&
                otherMessage.synced == this.synced &&
                otherMessage.date.equals(this.date);
        if (otherMessage.threadUuid != null && this.threadUuid != null) {
            return same &&
                    otherMessage.threadUuid.equals(this.threadUuid) &&
                    otherMessage.threadClosed == this.threadClosed;
        }
        return same;
    }

    public boolean hasLocation() {
        return location != null;
    }

    // Structured message
    public boolean isCarousel() {
        // Without structured content every structured-type check returns false.
        if (structuredContent != null) {
            return structuredContent.type.equals("carousel");
        } else {
            return false;
        }
    }

    public boolean isSelect() {
        if (structuredContent != null) {
            return structuredContent.type.equals("select");
        } else {
            return false;
        }
    }

    public boolean isRichLink() {
        if (structuredContent != null) {
            return structuredContent.type.equals("rich_link");
        } else {
            return false;
        }
    }

    public boolean isTemplate() {
        if (structuredContent != null) {
            return structuredContent.type.equals("template");
        } else {
            return false;
        }
    }

    public boolean isSystem() {
        return this.sender.equals("system");
    }

    public boolean isUser() {
        return this.sender.equals("user");
    }

    public boolean isStructured() {
        return this.structured;
    }

    public boolean isTracked() {
        return this.tracked;
    }

    /**
     * Keys match parseJson, except that avatar must be passed back separately as avatarObject.
     * Passing null to put removes the key, so a null threadUuid or structured content is simply
     * left out. Structured attachments exist only for messages built from JSON.
     */
    public JSONObject toJson() {
        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("uuid", this.uuid);
            messageObject.put("sender", this.sender);
            messageObject.put("date", this.date);
            messageObject.put("text", this.text);
            messageObject.put("userName", this.userName);
            messageObject.put("attachments", this.attachments.toJson());
            messageObject.put("threadUuid", this.threadUuid);
            messageObject.put("threadClosed", this.threadClosed);

            // Structured message
            if (this.structuredAttachments != null) {
                messageObject.put("structured_attachments", this.structuredAttachments.toJson());
            }
            messageObject.put("structured_content", this.structuredContentJson);

            if (this.avatarAttachment != null) {
                messageObject.put("avatar", this.avatarAttachment.toJson());
            }
            if (this.location != null) {
                messageObject.put("location", this.location.toJson());
            }
            messageObject.put("local_is_read", this.read);
            messageObject.put("synced_with_server", this.synced);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObject;
    }
}
