/*
 * Feeds links to the bridge's WebView client and checks which activities started and what the
 * WebView loaded last. A payment-scheme link becomes a browsable VIEW intent. An intent link keeps
 * only its scheme and data and starts only when an installed app resolves it; otherwise its
 * fallback loads in the WebView if trusted, or opens in the browser if not. The last load staying
 * the bundled start page shows the link itself never loaded.
 */
package com.fenronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 4: payment links go to the native app and never load in the WebView. */
@RunWith(AppTestRunner.class)
public class PaymentIntentTest {

    @Test
    public void paymentSchemeStartsTheNativeApp() {
        MainActivity app = AppHost.start();
        assertTrue(AppHost.open(app, "upi://pay?pa=shop@bank&am=10"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("upi://pay?pa=shop@bank&am=10", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://localhost", AppHost.lastLoaded(app));
    }

    @Test
    @Config(manifest = "com.fenronex.app.payments")
    public void intentLinkStartsAnAppThatResolvesIt() {
        MainActivity app = AppHost.start();
        ComponentName payApp = new ComponentName("com.phonepe.app", "com.phonepe.app.Pay");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Adds an activity filtering VIEW, DEFAULT and BROWSABLE for the upi scheme, so the
        // rebuilt implicit intent resolves to it.
        pm.addActivityIfNotPresent(payApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("upi");
        pm.addIntentFilterForActivity(payApp, filter);

        // The link names its own package, component and fallback, yet the started intent carries
        // none of them. It is rebuilt from scheme upi and the data part alone, with flags exactly
        // NEW_TASK.
        assertTrue(AppHost.open(app, "intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.evil;"
            + "component=com.evil/.Steal;S.browser_fallback_url=https%3A%2F%2Fmain-site.example%2Fpay;end"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("upi://pay?pa=shop@bank", started.getDataString());
        assertNull(started.getComponent());
        assertNull(started.getPackage());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("https://localhost", AppHost.lastLoaded(app));
    }

    @Test
    public void unresolvedIntentLinkOpensItsTrustedFallbackInTheWebView() {
        MainActivity app = AppHost.start();
        // No app handles upi in this test, so nothing starts; the fallback, URL-decoded from its
        // %3A%2F%2F form, is loaded in the WebView.
        assertTrue(AppHost.open(app, "intent://pay?pa=shop@bank#Intent;scheme=upi;"
            + "S.browser_fallback_url=https%3A%2F%2Fpay.main-site.example%2Fupi;end"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("https://pay.main-site.example/upi", AppHost.lastLoaded(app));
    }

    @Test
    public void intentLinkOfAnotherSchemeIsBlocked() {
        MainActivity app = AppHost.start();
        // Its untrusted fallback opens in the browser, not in the WebView.
        assertTrue(AppHost.open(app, "intent://details?id=x#Intent;scheme=market;package=com.evil;"
            + "S.browser_fallback_url=https%3A%2F%2Fevilmain-site.example%2F;end"));
        // The only started activity is the fallback: neither the market link nor its named package
        // is started. The fallback's host only shares the site name's trailing letters, with no
        // dot before them.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://evilmain-site.example/", started.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("https://localhost", AppHost.lastLoaded(app));
    }
}
