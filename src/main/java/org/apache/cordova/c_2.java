/*
 * Hands out integer ids for pending plugin callbacks and maps each id back to the plugin and the
 * request code it asked for, so a result can be routed to its plugin once. Both methods lock the
 * instance, so allocating and removing ids do not race.
 */
package org.apache.cordova;

import android.util.Pair;
import android.util.SparseArray;

public class c_2 {
    /**
     * Ids start at 0 and rise by one with each registration: the first call returns 0 and the next
     * returns 1.
     */
    private int currentCallbackId = 0;
    private SparseArray<Pair<CordovaPlugin, Integer>> callbacks = new SparseArray<Pair<CordovaPlugin, Integer>>();

    // Stores the plugin with its request code under a new id and returns that id.
    public synchronized int registerCallback(CordovaPlugin plugin, int origRequestCode) {
        int key = currentCallbackId;
        ++currentCallbackId;
        callbacks.put(key, new Pair<CordovaPlugin, Integer>(plugin, origRequestCode));
        return key;
    }

    public synchronized Pair<CordovaPlugin, Integer> getAndRemoveCallback(int requestCode) {
        // An unknown or already-used id yields null, because the entry is removed on its first
        // lookup.
        Pair<CordovaPlugin, Integer> ret = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        return ret;
    }
}
