/*
 * Builds one card of a structured message from a JSON object: strings for text, link, attachment
 * uuid and webview settings, two flags and, when the object has an "items" array, one CardAction
 * per element in array order. Absent string keys give null, webview_height falls back to "full"
 * and absent flags give false.
 */
package app.chat.pages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCard {
    public String title;
    public String subtitle;
    public String url;
    public String urlText;
    public String attachmentUuid;

    public boolean isTextInputDisabled;
    public boolean isStructuredMessageCenterItems;
    public String target;
    public String webViewHeight;
    /**
     * Stays null when the JSON has no "items" array; an empty array gives an empty list instead.
     */
    public ArrayList<CardAction> structuredContentItems;

    public MessageCard(JSONObject item) {
        title = item.optString("title", null);
        subtitle = item.optString("subtitle", null);
        url = item.optString("url", null);
        urlText = item.optString("url_text", null);
        attachmentUuid = item.optString("attachment_uuid", null);
        isTextInputDisabled = item.optBoolean("disable_text_input");
        isStructuredMessageCenterItems = item.optBoolean("center_items");
        target = item.optString("target", null);
        webViewHeight = item.optString("webview_height", "full");

        // This local has the same name as the field, so the loop below reaches the field through
        // this.
        JSONArray structuredContentItems = item.optJSONArray("items");

        if (structuredContentItems != null) {
            this.structuredContentItems = new ArrayList<>();
            for(int j = 0; j < structuredContentItems.length(); j++) {
                JSONObject currentItem = structuredContentItems.optJSONObject(j);
                CardAction cardAction = new CardAction(currentItem);
                this.structuredContentItems.add(cardAction);
            }
        }
    }

    @Override
    public String toString() {
        // The action list prints through ArrayList.toString, so each CardAction shows its own
        // multi-line dump inside brackets, or null when the card had no items.
        return "\ntitle: " + title
                + "\nsubtitle: " + subtitle
                + "\nurl: " + url
                + "\nurlText: " + urlText
                + "\nattachmentUuid: " + attachmentUuid
                + "\nisTextInputDisabled: " + isTextInputDisabled
                + "\nisStructuredMessageCenterItems: " + isStructuredMessageCenterItems
                + "\nstructuredContentItems: " + structuredContentItems
                + "\ntarget: " + target
                + "\nwebViewHeight: " + webViewHeight;
    }
}
