/*
 * Keeps per-user chat state in one SharedPreferences file whose name comes from the credentials
 * and host held by MitanixController. The state covers drafts keyed by thread, a message page
 * number, a welcome message and a device token. The constructor opens that file and then runs a
 * one-time migration on it. Stored values are read and written through prefs, so calling
 * openPreferences again sends later reads and writes to the file for the current credentials.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.SharedPreferences;

public class DraftPreferences {

    /**
     * Replaced on each openPreferences call; values written before the switch stay in the earlier
     * file.
     */
    private SharedPreferences prefs;
    private final Context context;

    public DraftPreferences(Context context) {
        this.context = context;
        openPreferences();

        // Runs once per preferences file, so later instances keep what was stored.
        migrateDrafts();
    }

    // Drops every stored value except the default draft, the first time only
    private void migrateDrafts() {
        if (prefs != null && !prefs.getBoolean("drafts_migrated", false)) {
            String savedDraft = prefs.getString("local_draft_text", null);
            // When no default draft was stored, putString with null removes the key, and the file
            // ends up holding only the migration mark.
            prefs.edit().clear().putString("local_draft_text", savedDraft).putBoolean("drafts_migrated", true).apply();
        }
    }

    public String getDeviceToken() {
        // Gives an empty string, not null, when no token has been stored.
        return prefs.getString("device_token", "");
    }

    public String getPageMessages(int page) {
        return "";
    }

    public String getDraft(String threadUuid) {
        // The key is "local_draft_text" followed by the thread UUID, or the bare key for a null
        // UUID. For example, thread "t7" maps to "local_draft_text" + "t7". saveDraft and
        // deleteDraft build the same key, and the migration keeps only the bare key's draft.
        // Returns null when nothing is stored.
        return prefs.getString(threadUuid != null ? ("local_draft_text" + threadUuid) : "local_draft_text", null);
    }

    public void savePageMessages(String messagesJson, int page) {
    }

    public void saveDraft(String draft, String threadUuid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(threadUuid != null ? ("local_draft_text" + threadUuid) : "local_draft_text", draft);
        editor.apply();
    }

    public void setPlaceholderFlag(boolean flag) {
    }

    public void setPlaceholderBytes(byte[] bytes) {
    }

    public int getMessagePageNumber() {
        // Starts at 1 when no page number has been saved.
        return prefs.getInt("message_page_number", 1);
    }

    public void setMessagePageNumber(int page) {
        prefs.edit().putInt("message_page_number", page).apply();
    }

    public void deleteDraft(String threadUuid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(threadUuid != null ? ("local_draft_text" + threadUuid) : "local_draft_text");
        editor.apply();
    }

    public String getWelcomeMessage() {
        return prefs.getString("welcome_message", null);
    }

    public void setWelcomeMessage(String message) {
        prefs.edit().putString("welcome_message", message).apply();
    }

    // The preferences file name is built from the user credentials and the host
    public void openPreferences() {
        MitanixController sdk = MitanixController.getInstance();
        String fileName = "";
        // A JWT names the file only when no API secret is set, and only its first 150 characters
        // are kept, so a 300-character token contributes 150. Otherwise the user id is used if
        // present. For example, user id "u1" with no host name and domain "acme" gives
        // "u1acme.messaging.mitanix.com".
        if (sdk.getJwt() != null && sdk.getApiSecret() == null) {
            fileName += sdk.getJwt();

            if (fileName.length() > 150) {
                fileName = fileName.substring(0, 150);
            }
        } else if (sdk.getUserId() != null) {
            fileName += sdk.getUserId();
        }
        if (sdk.getHostName() != null) {
            fileName += sdk.getHostName();
        } else
            fileName += sdk.getDomainName() != null ? (sdk.getDomainName() + ".messaging.mitanix.com") : "";

        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void setDomainName(String domainName) {
    }

    public void setHostName(String hostName) {
    }

    public void setAuthenticationInfo(String authenticationInfo) {
    }

    public void setUserIdentifier(String userIdentifier) {
    }

    public void setUserName(String userName) {
    }

    public void setJwt(String jwt) {
    }

    public void setApiSecret(String apiSecret) {
    }

    public void setApiKey(String apiKey) {
    }
}
