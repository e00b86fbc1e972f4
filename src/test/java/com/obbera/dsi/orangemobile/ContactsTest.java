/*
 * Grants both contacts permissions through Robolectric's shadow, then calls the Contacts plugin's
 * getPermissions through WebLayer and expects an answer with success set and data.granted true.
 */
package com.obbera.dsi.orangemobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Test
    public void contactsAnswersTheWebLayer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The answer carries a success flag and a data object, which are read below.
        JSONObject answer = new WebLayer().call("Contacts", "getPermissions", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("granted"));
    }
}
