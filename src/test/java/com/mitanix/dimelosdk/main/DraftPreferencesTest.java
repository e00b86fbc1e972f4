package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.chat.pages.ConversationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftPreferencesTest {

    @Test
    public void storedPagesAndSourceInfoReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MitanixController.initialize(context);
        DraftPreferences storage = new DraftPreferences(context);
        assertEquals("", storage.getPlaceholder(1));

        storage.setPlaceholderInt("[{\"uuid\":\"m1\"}]", 1);
        storage.setMessagePageNumber(2);
        assertEquals("[{\"uuid\":\"m1\"}]", storage.getPlaceholder(1));
        assertEquals("", storage.getPlaceholder(0));
        assertEquals(2, storage.getMessagePageNumber());

        // The register response's sourceInfo gives the welcome message, which the pages show.
        ConversationManager conversation = new ConversationManager(storage);
        assertNull(conversation.getWelcomeMessage());
        conversation.update(new JSONObject("{\"welcomeMessage\":\"Bonjour\"}"));
        assertEquals("Bonjour", conversation.getWelcomeMessage());
    }
}
