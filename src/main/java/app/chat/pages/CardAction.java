/*
 * Reads one action of a structured card from a JSON object into public string fields. Absent keys
 * leave the field null, except webview_height, which falls back to "full". The constructor never
 * sets inReplyToUuid.
 */
package app.chat.pages;

import org.json.JSONObject;

public class CardAction {
    public String inReplyToUuid;
    public String title;
    public String type;
    public String url;
    public String uuid;
    public String target;
    public String webViewHeight;

    public CardAction(JSONObject item) {
        title = item.optString("title", null);
        type = item.optString("type", null);
        url = item.optString("url", null);
        uuid = item.optString("uuid", null);
        target = item.optString("target", null);
        webViewHeight = item.optString("webview_height", "full");
    }

    /**
     * Multi-line dump with one labelled field per line; a null field prints as the text null.
     */
    @Override
    public String toString() {
        return "\ntitle: " + title
                + "\ntype: " + type
                + "\nurl: " + url
                + "\nuuid: " + uuid
                + "\ninReplyToUuid: " + inReplyToUuid
                + "\ntarget: " + target
                + "\nwebViewHeight: " + webViewHeight;
    }
}
