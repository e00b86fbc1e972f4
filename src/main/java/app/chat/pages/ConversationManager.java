package app.chat.pages;

import java.util.ArrayList;

import org.json.JSONObject;

import com.mitanix.dimelosdk.main.DraftPreferences;

/**
 * The conversation state kept beside the timeline: the uuid of the local conversation, whose
 * changes listeners follow, and the welcome text the stored settings hold.
 */
public class ConversationManager {
    private final DraftPreferences storage;
    private final ArrayList<UuidListener> listeners = new ArrayList<>();
    private String uuid;

    public ConversationManager(DraftPreferences storage) {
        this.storage = storage;
    }

    public void addListener(UuidListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UuidListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forgets the local conversation and tells the listeners with null.
     */
    public void clearUuid() {
        uuid = null;
        for (UuidListener listener : new ArrayList<>(listeners)) {
            listener.onUuidChanged(null);
        }
    }

    /**
     * The local conversation; not valid while no uuid is held.
     */
    public ConversationSummary getLocalThread() {
        return new ConversationSummary(uuid, null, null, null, null, 0);
    }

    public String getWelcomeMessage() {
        return storage.getWelcomeMessage();
    }

    /**
     * Keeps the welcome message of the source info that the register response carries.
     */
    public void update(JSONObject sourceInfo) {
        storage.setWelcomeMessage(sourceInfo.optString("welcomeMessage", null));
    }

    /**
     * The text shown in an empty conversation: the welcome message, or null when there is none.
     */
    public String getPlaceholderText() {
        return getWelcomeMessage();
    }

    /**
     * The text of the system message put at the top of the timeline: the welcome message.
     */
    public String getSystemMessageData() {
        return getWelcomeMessage();
    }
}
