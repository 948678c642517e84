/*
 * One routine checks both guards by asking the WebView client about URLs on the guarded site and
 * reading the last URL the WebView loaded. Foreign pages go to the start page, a repeat redirect
 * within five seconds goes to the bundled page, and the app's own pages, images and API calls are
 * left to the WebView.
 */
package com.fenronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Jobs 2 and 3: the accounts and staff apps keep their WebView on their own pages. */
@RunWith(AppTestRunner.class)
public class GuardTest {

    private static void guards(String site, String ownPage, String start, String bundled) {
        MainActivity app = AppHost.start();
        // Starts from a page that is neither the start page nor the bundled page, so the first
        // assertion proves that a redirect actually happened.
        app.getBridge().getWebView().loadUrl("about:blank");
        assertTrue(AppHost.open(app, site + "/team.php"));
        assertEquals(start, AppHost.lastLoaded(app));
        // The start page redirected again within five seconds: the bundled page ends the loop.
        assertTrue(AppHost.open(app, site + "/"));
        assertEquals(bundled, AppHost.lastLoaded(app));
        // Advances the main looper's clock past the five-second window, so the next foreign page
        // counts as a fresh redirect again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AppHost.open(app, site + "/v1.2/page"));
        assertEquals(start, AppHost.lastLoaded(app));

        assertFalse(AppHost.open(app, site + ownPage));
        assertFalse(AppHost.open(app, site + "/img/logo.png"));
        assertFalse(AppHost.open(app, site + "/api/index.php?action=list"));
        // Still the start page: none of the three allowed URLs made the guard load anything.
        assertEquals(start, AppHost.lastLoaded(app));
    }

    @Test
    @Config(manifest = "com.fenronex.app.accounts")
    public void accountsGuardSendsOtherPagesToAccounting() {
        guards("https://teamhub.example", "/superadmin-login.html", AccountsGuardPlugin.START_URL,
            "file:///android_asset/public/index.html?app=accounts");
    }

    @Test
    @Config(manifest = "com.fenronex.app.staff")
    public void staffGuardSendsOtherPagesToTheStaffPage() {
        guards("https://main-site.example", "/member-dashboard", StaffGuardPlugin.START_URL,
            "file:///android_asset/public/index.html?app=staff");
    }
}
