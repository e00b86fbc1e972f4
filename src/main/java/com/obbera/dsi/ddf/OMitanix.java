/*
 * A Capacitor plugin whose open call passes the web layer's options to the chat SDK controller and
 * then starts a chat screen. Configuration must finish before the screen is chosen, because the
 * choice reads the threads setting from the configured controller. When the SDK refuses an option,
 * the call is rejected and no screen is started.
 */
package com.obbera.dsi.ddf;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mitanix.dimelosdk.main.ChatActivity;
import com.mitanix.dimelosdk.main.MitanixController;
import com.mitanix.dimelosdk.main.ThreadsListActivity;

/**
 * Joins the web layer to the chat SDK in com.mitanix.dimelosdk.
 */
@CapacitorPlugin(name = "OMitanix")
public class OMitanix extends Plugin {
    @PluginMethod
    public void open(final PluginCall call) {
        // The options are MitanixController.configureAll's arguments; hostName, when given, wins over domainName.
        MitanixController mitanix = MitanixController.initialize(this.getContext());
        try {
            // Missing string options become an empty string for the first five arguments and null
            // for the rest; missing booleans become false.
            mitanix.configureAll(call.getString("deviceToken", ""), call.getString("apiKey", ""), call.getBoolean("debug", false),
                    call.getString("apiSecret", ""), call.getString("domainName", ""), call.getString("hostName", ""),
                    call.getString("messageContextInfo"), call.getString("authenticationInfo"), call.getString("userId"),
                    call.getString("userName"), call.getString("jwt"), call.getString("threadUuid"),
                    call.getBoolean("threadsEnabled", false));
        } catch (IllegalArgumentException refused) { // the SDK's own check of an option
            // The SDK's message becomes the rejection message seen by the web caller.
            call.reject(refused.getMessage());
            return;
        }

        // Threads enabled opens the threads list; otherwise the chat itself opens.
        Intent intent = new Intent(this.getContext(), mitanix.getThreadsEnabled() ? ThreadsListActivity.class : ChatActivity.class);
        // The intent is passed through MitanixController.attachExtras before it is started.
        this.getContext().startActivity(MitanixController.attachExtras(intent));
        // The call resolves as soon as the screen is launched, not when the chat is closed.
        call.resolve();
    }
}
