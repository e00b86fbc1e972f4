package com.mitanix.dimelosdk.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of connectivity changes. Passes the new state to the messaging client, which then runs what
 * waits for the network, resends the unsent messages, and tells the listener.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectionChanged();
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MitanixController.isSetUp()) {
            MitanixController controller = MitanixController.getInstance();
            MessagingApi api = controller.components.api;
            api.updateConnectivity();
            controller.setConnected(api.isConnected());
            if (api.isConnected()) {
                controller.components.backend.resendPending(controller.getThreadsEnabled() ? controller.getThreadUuid() : null);
            }
        }
        if (listener != null) {
            listener.onConnectionChanged();
        }
    }
}
