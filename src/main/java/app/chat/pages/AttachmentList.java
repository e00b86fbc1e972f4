/*
 * Keeps an ordered list of attachments for one message. It adds entries from a picked image or
 * from a JSON array, serializes them as full objects or as uuid-only objects, and looks them up by
 * uuid.
 */
package app.chat.pages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.ImageData;

public class AttachmentList {

    private final ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * Returns the live list, so changes made by callers show up in this object.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void addFromSource(ImageData imageData, String localPath) {
        attachments.add(new Attachment(imageData, localPath));
    }

    /**
     * Stops at the first element that is not a JSON object. Attachments added before that element
     * stay in the list.
     */
    public void addFromJson(JSONArray attachments) {
        int count = attachments.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject json = attachments.getJSONObject(i);
                this.attachments.add(new Attachment(json));
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public int count() {
        return this.attachments.size();
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Attachment a : this.attachments) {
            array.put(a.toJson());
        }
        return array;
    }

    public JSONArray toUuidJson() {
        JSONArray array = new JSONArray();
        for (Attachment a : this.attachments) {
            array.put(a.toUuidJson());
        }
        return array;
    }

    /**
     * Returns the first attachment whose uuid matches, or null when none does.
     */
    public Attachment findByUuid(String uuid) {
        for (Attachment attachment : attachments) {
            if (attachment.uuid.equals(uuid)) {
                return attachment;
            }
        }
        return null;
    }
}
