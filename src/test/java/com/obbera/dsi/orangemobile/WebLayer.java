package com.obbera.dsi.orangemobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Does the web layer's part: starts MainActivity and posts plugin calls to the bridge as its JavaScript does. */
public class WebLayer {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final WebView webView = activity.getBridge().getWebView();
    private int calls;

    /** Posts {pluginId, methodName, options} and returns the answer the bridge sends back, or null. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++calls))
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        return post(message.toString());
    }

    /** Posts one message as the web layer's JSON text and waits for the bridge's answer to it. */
    public JSONObject post(String json) throws Exception {
        String callbackId = new JSONObject(json).optString("callbackId");
        ShadowWebView web = shadowOf(webView);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(json);
        for (long end = SystemClock.uptimeMillis() + 5000; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(js.substring(28, js.length() - 1));
                if (answer.optString("callbackId").equals(callbackId)) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
