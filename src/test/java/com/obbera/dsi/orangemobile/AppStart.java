/*
 * Runs the app from start to finish as a single JUnit test, driven by system properties rather
 * than by assertions. The Front callback is registered before anything else, so every later resume
 * updates front. Each call line goes through WebLayer, its answer is looked up by callbackId and
 * printed, and any activity the call started is built from the recorded intent. The test then
 * waits on the main looper's clock for that activity. The screenshot and the text dump at the end
 * both come from front, the activity resumed last.
 */
package com.obbera.dsi.orangemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.ChatServer;

/**
 * The start: MainActivity under Robolectric, the Android host here. Posts each line of the file named by
 * -Dcalls (a JSON message as the web layer posts it to the bridge), prints each plugin's answer, then the
 * texts on the screen in front, and draws that screen to the PNG named by -Dscreen. The stand-in chat server runs
 * meanwhile on https://localhost (agent messages from the file named by -Dhistory, one JSON a line), and an
 * activity a call starts (the chat) is started as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in uses too
public class AppStart {
    /**
     * The activity resumed last, set only by Front.
     */
    private Activity front;

    @Test
    public void start() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Front());
        ChatServer server = ChatServer.start();
        // Without -Dhistory the server starts with no agent messages; blank lines in the file are
        // skipped.
        if (System.getProperty("history") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("history")))) {
                if (!line.trim().isEmpty()) server.addAgentMessage(line);
            }
        }
        WebLayer web = new WebLayer();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Parsed only to read callbackId, pluginId and methodName for the printout; the raw
            // line is what gets posted.
            JSONObject message = new JSONObject(line);
            web.post(line);
            JSONObject answer = web.answer(message.optString("callbackId"));
            System.out.println(message.optString("pluginId") + "." + message.optString("methodName") + " -> "
                    + (answer == null ? "(no answer)" : answer.toString()));
            // Only one started intent is taken after each call line, so a call that started two
            // activities would have just the first one built here.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                // The class named in the intent's component is loaded and built with that same
                // intent, so its extras reach the activity; setup() resumes it, and Front records
                // it.
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                // The chat works on the main looper's clock: 100 ms a turn, until 2 s after it first asked the stand-in.
                int[] turns = {0};
                // turns is an array so the lambda can increment it, and the && keeps it from
                // counting until the server has received its first call.
                WebLayer.waitOnClock(() -> !server.calls.isEmpty() && ++turns[0] == 20);
            }
        }
        View screen = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getName());
        printTexts(screen);
        // Width and height are kept at least 1 because createBitmap rejects a zero size, which a
        // view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Falls back to target/screen.png when -Dscreen is not given; the quality argument of 100
        // has no effect on PNG output.
        try (FileOutputStream png = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, and empty TextViews print
        // nothing, so only text that is shown is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Only onActivityResumed does anything; the other methods are empty because the interface
     * requires them.
     */
    private class Front implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { front = activity; }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
