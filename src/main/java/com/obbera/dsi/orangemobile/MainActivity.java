/*
 * Starts the Capacitor bridge activity and then registers four plugin classes with it, among them
 * the ringing and token-signing plugins, so the web layer can call their methods through the
 * bridge.
 */
package com.obbera.dsi.orangemobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.registerPlugin(ch.byrds.capacitor.contacts.Contacts.class);
        this.registerPlugin(com.obbera.dsi.ddf.OMitanix.class);
        this.registerPlugin(com.obbera.dsi.orangemobile.im.OChatRinging.class);
        this.registerPlugin(com.obbera.dsi.orangemobile.ocrypto.OCryptoPlugin.class);

    }
}
