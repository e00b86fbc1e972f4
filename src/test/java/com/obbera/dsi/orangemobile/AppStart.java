package com.obbera.dsi.orangemobile;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric, the Android host here. Posts each line of the file named by
 * -Dcalls (a JSON message as the web layer posts it to the bridge), prints each plugin's answer, then the
 * texts on the screen in front, and draws that screen to the PNG named by -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Activity front;

    @Test
    public void start() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Front());
        WebLayer web = new WebLayer();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject message = new JSONObject(line);
            web.post(line);
            JSONObject answer = web.answer(message.optString("callbackId"));
            System.out.println(message.optString("pluginId") + "." + message.optString("methodName") + " -> "
                    + (answer == null ? "(no answer)" : answer.toString()));
        }
        View screen = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getName());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void printTexts(View view) {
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
