package com.welrira.cordova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhhMessagerTest {

    private SystemWebView webView;
    private ExposedJsApi bridge;
    private int secret;

    @Before
    public void startCordova() {
        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl("about:blank");
        webView = activity.findViewById(100);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf((WebView) webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:1", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
    }

    private String exec(String action, String args) throws Exception {
        return bridge.exec(secret, "WhhMessager", action, "WhhMessager1", args);
    }

    @Test
    public void convertLocation() throws Exception {
        System.out.println(exec("convertLocation", "[{locations:[{lat:39.915,lng:116.404},{lat:31.2,lng:121.5}]}]"));
        System.out.println(exec("convertLocation", "[{locations:[]}]"));
    }
}
