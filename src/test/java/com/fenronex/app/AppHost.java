/*
 * Boots MainActivity under Robolectric and talks to it the way its page and WebView would. Replies
 * travel through the main looper, so every wait idles it. prompted and answer are kept separate so
 * that a test can act on the biometric prompt between sending a call and reading its reply.
 */
package com.fenronex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.fenronex.stubs.AndroidKeyStoreStub;

import java.security.Security;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a phone would, and reaches it as its web page and its WebView do. */
final class AppHost {
    /**
     * Never reset, so ids call1, call2 and onward stay distinct across every test in the run, and
     * a reply from an earlier call never matches a later id.
     */
    private static int lastCallback = 0;

    private AppHost() {}

    static MainActivity start() {
        // Each test is a new phone, with an empty key store.
        Security.removeProvider(AndroidKeyStoreStub.NAME);
        // Removing first matters: Security.addProvider keeps an already installed provider of the
        // same name and returns -1, so the previous test's keys would otherwise remain.
        Security.addProvider(new AndroidKeyStoreStub());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // On a phone elapsedRealtime counts from boot, well past the guards' five-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() takes the activity through create, start and resume; idling afterwards runs
        // whatever those steps posted to the main looper before the test looks at the app.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The WebView asking Capacitor's WebViewClient whether to leave a link to the app. */
    static boolean open(MainActivity app, String url) {
        Bridge bridge = app.getBridge();
        // true means the app handled the link itself and the WebView will not load it; false lets
        // the WebView load it as usual.
        return bridge.getWebViewClient().shouldOverrideUrlLoading(bridge.getWebView(), url);
    }

    static String lastLoaded(MainActivity app) {
        return shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** A page's call through Capacitor's JS bridge; returns its callbackId. */
    static String send(MainActivity app, String plugin, String method, JSONObject options) throws Exception {
        String id = "call" + (++lastCallback);
        MessageHandler bridge = (MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** The answer that the page's Capacitor.fromNative gets for a call, waited for up to 20 s. */
    static JSONObject answer(MainActivity app, String id) throws Exception {
        for (int i = 0; i < 2000; i++) {
            // Idle on every pass because the bridge evaluates its reply script through the main
            // looper; plugins working on other threads need the sleep below to finish.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Takes the text between the first '(' and the last ')', which is the JSON
                // argument of the fromNative call: for window.Capacitor.fromNative({...}) it
                // yields {...}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    /** Sends a call and waits until it shows a new biometric prompt; returns its callbackId. */
    static String prompted(MainActivity app, String plugin, String method, JSONObject options) throws Exception {
        BiometricPrompt before = ShadowBiometricPrompt.getCurrentPrompt();
        String id = send(app, plugin, method, options);
        // Stops once the current prompt is a different object from the one captured before the
        // call, or after 2000 rounds. A timeout raises nothing; the id is still returned, so a
        // missing prompt shows up in the test's next step.
        for (int i = 0; i < 2000 && ShadowBiometricPrompt.getCurrentPrompt() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return id;
    }

    static JSONObject call(MainActivity app, String plugin, String method, JSONObject options) throws Exception {
        return answer(app, send(app, plugin, method, options));
    }
}
