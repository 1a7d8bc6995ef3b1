package com.welrira.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * A Cordova app's host: a CordovaActivity that loads res/xml/config.xml, with the plugin reached as
 * cordova.js reaches it, through the bridge secret from the gap_init prompt and _cordovaNative.
 * AMap keeps static state that Robolectric's reset between tests breaks, so surefire runs each
 * test class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaHost {

    protected CordovaActivity activity;
    protected SystemWebView webView;
    private ExposedJsApi bridge;
    private int secret;
    private int laterCalls;

    @Before
    public void startCordova() {
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl("about:blank");
        webView = activity.findViewById(100);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf((WebView) webView).getWebChromeClient()
                .onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:1", result);
        // gap_init answers with the bridge secret as decimal text, and every bridge exec must pass
        // it.
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
    }

    @After
    public void freeTaskSlot() {
        // The task map is static and outlives each test's activity; left filled, it would make the
        // next test's start fail as a second task.
        WhhMessager.BACK_LOCTION_CURRENT_TASK_MAP.clear();
    }

    /** Calls the action through the bridge and decodes the one reply that cordova.js would get. */
    protected JSONObject exec(String action, String args) throws Exception {
        String reply = bridge.exec(secret, "WhhMessager", action, "WhhMessager1", args);
        // In Cordova's encoding S01 means success, callback not kept, status OK; an error reply or
        // a non-object payload fails here.
        assertTrue(reply, reply.contains(" S01 WhhMessager1 {"));
        return new JSONObject(reply.substring(reply.indexOf('{')));
    }

    /** Runs the main looper, its clock 200 ms ahead at each turn, until done() holds or about 15 s pass. */
    protected void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 turns: 60 s of looper time and about 15 s of real sleep, which lets AMap's
        // own threads run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /**
     * For an action that answers later: the bridge call comes back at once with no reply, and the
     * reply reaches the page through the web view while the main looper runs.
     */
    protected JSONObject execAnsweredLater(String action, String args) throws Exception {
        // A fresh id per call, so a reply left in the last loaded URL by an earlier call cannot
        // end the wait.
        String callbackId = "WhhMessagerLater" + (++laterCalls);
        String reply = bridge.exec(secret, "WhhMessager", action, callbackId, args);
        // reply may be null, hence String.valueOf.
        assertFalse(reply, String.valueOf(reply).contains(callbackId));
        ShadowWebView page = shadowOf((WebView) webView);
        runMainLooperUntil(() -> String.valueOf(page.getLastLoadedUrl()).contains("'" + callbackId + "'"));
        String js = page.getLastLoadedUrl();
        assertTrue(js, js.contains("'" + callbackId + "'"));
        // The payload runs from the first '{' to the last '}' of the loaded script.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }
}
