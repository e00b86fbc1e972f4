package com.obbera.dsi.orangemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheWebLayerAndRegistersThePlugins() {
        WebLayer web = new WebLayer();
        assertEquals("http://localhost", shadowOf(web.webView).getLastLoadedUrl());
        for (String id : new String[] {"Contacts", "OMitanix", "OChatRinging", "OCrypto"}) {
            // The plugin id is the assertion message, so a failure names the plugin that is
            // missing.
            assertNotNull(id, web.activity.getBridge().getPlugin(id));
        }
    }
}
