package app.chat.pages;

import org.json.JSONObject;

/**
 * One row of the threads list: a conversation with its last message and unread count.
 */
public class ConversationSummary {
    public String uuid;
    public boolean closed;
    public int unreadCount;
    public String agentName;
    /**
     * Seconds, like Message.date; null when unknown.
     */
    public Long lastMessageAt;
    public String lastMessageSender;
    public String lastMessageText;
    public String companyTitle;
    public String companySubtitle;

    /**
     * One entry of the /threads "threads" array. Absent keys leave the strings null, closed false
     * and unreadCount 0.
     */
    public ConversationSummary(JSONObject json) {
        uuid = json.optString("uuid", null);
        closed = json.optBoolean("closed");
        unreadCount = json.optInt("unreadCount");
        agentName = json.optString("agentName", null);
        lastMessageAt = json.has("lastMessageAt") && !json.isNull("lastMessageAt") ? json.optLong("lastMessageAt") : null;
        lastMessageSender = json.optString("lastMessageSender", null);
        lastMessageText = json.optString("lastMessageText", null);
        companyTitle = json.optString("companyTitle", null);
        companySubtitle = json.optString("companySubtitle", null);
    }

    public ConversationSummary(String uuid, String sender, String text, Long date, String agentName, int unreadCount) {
        this.uuid = uuid;
        this.lastMessageSender = sender;
        this.lastMessageText = text;
        this.lastMessageAt = date;
        this.agentName = agentName;
        this.unreadCount = unreadCount;
    }

    public boolean isValid() {
        return uuid != null && !uuid.isEmpty();
    }
}
