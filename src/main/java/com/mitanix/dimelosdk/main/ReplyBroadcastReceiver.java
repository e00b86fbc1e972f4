/*
 * Handles a reply typed directly into a notification. It reads the text from the RemoteInput
 * results and makes sure the shared controller is configured. It then selects the reply's thread
 * and sends the text, with callbacks built around the system NotificationManager.
 */
package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReplyBroadcastReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = RemoteInput.getResultsFromIntent(intent);

        // Intents without RemoteInput results carry no reply and are ignored.
        if (bundle == null) return;

        String content = bundle.getString("KEY_INLINE_REPLY");

        // When no controller is set up in this process, one is initialized and configured from the
        // credentials carried in the intent, including the thread uuid and the threads flag.
        if (!MitanixController.isSetUp()) {
            MitanixController.initialize(context);
            MitanixController.getInstance().configureAll(intent.getStringExtra("mitanix_device_token"),
                    intent.getStringExtra("mitanix_api_key"),
                    intent.getBooleanExtra("mitanix_debug", false),
                    intent.getStringExtra("mitanix_api_secret"),
                    intent.getStringExtra("mitanix_domain_name"),
                    intent.getStringExtra("mitanix_host_name"),
                    intent.getStringExtra("mitanix_messageContext_info"),
                    intent.getStringExtra("mitanix_authentication_info"),
                    intent.getStringExtra("mitanix_user_identifier"),
                    intent.getStringExtra("mitanix_user_name"),
                    intent.getStringExtra("mitanix_jwt"),
                    intent.hasExtra("rc_threadUuid") ? intent.getStringExtra("rc_threadUuid") : null,
                    intent.getBooleanExtra("rc_threadEnabled", false));
        }

        // The intent's thread uuid replaces the current one only when threads are enabled.
        if (MitanixController.getInstance().getThreadsEnabled() && intent.hasExtra("rc_threadUuid")) {
            MitanixController.getInstance().setThreadUuid(intent.getStringExtra("rc_threadUuid"));
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChatManager.SendCallback<Void> callback = MitanixController.getInstance().createCallbacks(notificationManager);

        MitanixController.getInstance().sendText(content, callback);
    }
}
