package app.chat.pages;

import org.json.JSONObject;

import com.mitanix.dimelosdk.main.DraftPreferences;
import com.mitanix.dimelosdk.main.MitanixController;

/**
 * The unread count the server reports (key "unreadCount" in responses, "n" in push data), the
 * typed drafts, and the settings the controller hands to the stored preferences.
 */
public class UnreadManager {
    private final DraftPreferences storage;
    private int unreadCount;

    public UnreadManager(DraftPreferences storage) {
        this.storage = storage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * A response without the key leaves the count as it is and tells no one.
     */
    public void updateUnreadCount(JSONObject response, MitanixController.ValueListener listener) {
        if (response != null && response.has("unreadCount")) {
            setUnreadCount(response.optInt("unreadCount"), listener);
        }
    }

    public void handleNotificationData(JSONObject appData, MitanixController.ValueListener listener) {
        if (appData != null && appData.has("n")) {
            setUnreadCount(appData.optInt("n"), listener);
        }
    }

    public void resetUnreadCount() {
        unreadCount = 0;
    }

    private void setUnreadCount(int count, MitanixController.ValueListener listener) {
        unreadCount = count;
        if (listener != null) {
            listener.onValueChanged(count);
        }
    }

    /**
     * Drafts are kept per thread key; the variants without a key use the default draft.
     */
    public void saveDraft(String text, String key) {
        storage.saveDraft(text, key);
    }

    public void saveDraft(String text) {
        storage.saveDraft(text, null);
    }

    public String getDraft(String key) {
        return storage.getDraft(key);
    }

    public String getDraft() {
        return storage.getDraft(null);
    }

    public void clearDraft(String key) {
        storage.deleteDraft(key);
    }

    public void clearDraft() {
        storage.deleteDraft(null);
    }

    public void onDomainNameChanged(MitanixController controller) {
        storage.setDomainName(controller.getDomainName());
    }

    public void onHostNameChanged(MitanixController controller) {
        storage.setHostName(controller.getHostName());
    }

    public void onApiKeyChanged(MitanixController controller) {
        storage.setApiKey(controller.getApiKey());
    }

    public void onApiSecretChanged(MitanixController controller) {
        storage.setApiSecret(controller.getApiSecret());
    }

    public void onUserIdChanged(MitanixController controller) {
        storage.setUserIdentifier(controller.getUserId());
    }

    public void onUserNameChanged(MitanixController controller) {
        storage.setUserName(controller.getUserName());
    }

    public void onAuthenticationInfoChanged(MitanixController controller) {
        JSONObject info = controller.getAuthenticationInfo();
        storage.setAuthenticationInfo(info == null ? null : info.toString());
    }

    // The stored preferences keep no message context, debug flag or push token of their own: the
    // controller holds these.
    public void onMessageContextInfoChanged(MitanixController controller) {
    }

    public void onDebugChanged(MitanixController controller) {
    }

    public void onDeviceTokenChanged(MitanixController controller) {
    }
}
