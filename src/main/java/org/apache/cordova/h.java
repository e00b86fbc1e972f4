/*
 * Declares what a plugin host offers its plugins: starting activities for results, requesting and
 * checking permissions, a shared thread pool, passing messages, and access to the activity and
 * context.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface h {
    abstract public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    abstract public Activity getActivity();

    public Object onMessage(String id, Object data);

    public ExecutorService getThreadPool();

    public void requestPermission(CordovaPlugin service, int requestCode, String permission);

    public boolean hasPermission(String permission);

    public Context getContext();
}
