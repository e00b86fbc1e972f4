/*
 * Drives a Robolectric-built MainActivity the way its web page would, by handing JSON messages to
 * the Capacitor bridge's JavaScript interface and reading back the script the bridge evaluates on
 * the WebView. Each instance owns one activity and numbers its own callback ids, so answers are
 * matched to requests by id. A test can send without waiting, or call to send and then wait for
 * the answer. The static helpers pump the main looper, either without moving its clock or in 100
 * ms steps, so bridge work posted there runs while background threads get real time.
 */
package com.obbera.dsi.orangemobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Does the web layer's part: starts MainActivity and posts plugin calls to the bridge as its JavaScript does. */
public class WebLayer {
    /**
     * Fields initialize in declaration order: setup() takes the activity through its start-up
     * lifecycle first, so the bridge and its WebView exist when the next two lines read them.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final WebView webView = activity.getBridge().getWebView();
    private int calls;

    /** Posts {pluginId, methodName, options} and returns the answer the bridge sends back, or null after 5 s. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Posts {pluginId, methodName, options} as the web layer does and returns its callback id. */
    public String send(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids start at "1" for each WebLayer, so they are unique only within one instance.
        String callbackId = String.valueOf(++calls);
        post(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** Posts one message, the JSON text that the web layer's JavaScript posts to the bridge. */
    public void post(String json) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
    }

    /** Waits for the bridge's answer to a callback id: what it hands window.Capacitor.fromNative, or null. */
    public JSONObject answer(String callbackId) throws Exception {
        // A one-slot array, because the lambda cannot assign a local; it holds the latest matching
        // answer.
        JSONObject[] answer = new JSONObject[1];
        waitFor(() -> {
            // Only the last evaluated script is seen, so an answer that a later evaluation
            // replaces between two polls is missed and the wait runs its full 5 s.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // The prefix "window.Capacitor.fromNative(" is 28 characters; cutting it and the
                // closing parenthesis leaves the JSON argument.
                JSONObject sent = new JSONObject(js.substring(28, js.length() - 1));
                // An answer for another callback id clears the slot, so the wait goes on.
                answer[0] = sent.optString("callbackId").equals(callbackId) ? sent : null;
            }
            return answer[0] != null;
        });
        return answer[0];
    }

    /** Runs the main looper until the condition holds, for about 5 s of real time at most; says whether it held. */
    public static boolean waitFor(Condition condition) throws Exception {
        // 500 tries with a 10 ms sleep after each failed check give the roughly 5 s bound; the
        // sleep is in the update clause, so a first check that holds returns at once.
        for (int tries = 0; tries < 500; tries++, Thread.sleep(10)) {
            // idle() runs only tasks already due and leaves the looper's clock where it is, so
            // delayed posts stay queued; waitOnClock is for those.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
        }
        return false;
    }

    /** Like waitFor, for code that posts delayed work: a turn of idle at a time, 300 turns (30 s of the looper's clock) at most. */
    public static boolean waitOnClock(Condition condition) throws Exception {
        for (int turn = 0; turn < 300; turn++) {
            // Checked before each turn and once more after the last, so a condition met by the
            // 300th turn still counts; real time is about 300 × 20 ms = 6 s.
            if (condition.holds()) return true;
            idle(1);
        }
        return condition.holds();
    }

    /** Real sleeps (for the network's threads) while the main looper runs, 100 ms of its clock a turn. */
    public static void idle(int turns) {
        for (int i = 0; i < turns; i++) {
            try {
                // Gives threads outside the looper, such as network ones, real time to deliver
                // before the clock jumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped because the method declares no checked exception; it still fails the
                // test.
                throw new AssertionError(e);
            }
            // Advances the paused looper's clock by 100 ms and runs whatever falls due in that
            // span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lets conditions throw checked exceptions, such as JSONException, which then pass out of
     * waitFor unchanged.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
