/*
 * Boots each build in turn and checks its package name, the first page its WebView loaded, the
 * three shared plugins and exactly the guard that build should have.
 */
package com.fenronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 1: each of the four apps starts, registers its plugins and loads its start page. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private static void starts(String pkg, String page, String guard) {
        MainActivity app = AppHost.start();
        assertEquals(pkg, app.getPackageName());
        assertEquals(page, AppHost.lastLoaded(app));
        Bridge bridge = app.getBridge();
        for (String plugin : new String[] {"PaymentIntent", "OwnerLock", "AppUpdater"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        for (String guardName : new String[] {"AccountsGuard", "StaffGuard"}) {
            // Presence must equal being the expected guard: staff needs StaffGuard and no
            // AccountsGuard, and a null guard needs both absent.
            assertEquals(guardName, guardName.equals(guard), bridge.getPlugin(guardName) != null);
        }
    }

    @Test
    public void playerStartsOnTheBundledApp() {
        // With no @Config, the runner picks the player app, whose unchanged config loads the
        // bundled page.
        starts("com.fenronex.app", "https://localhost", null);
    }

    @Test
    @Config(manifest = "com.fenronex.app.payments")
    public void paymentsStartsOnTheBundledApp() {
        starts("com.fenronex.app.payments", "https://localhost", null);
    }

    @Test
    @Config(manifest = "com.fenronex.app.accounts")
    public void accountsStartsOnAccounting() {
        starts("com.fenronex.app.accounts", AccountsGuardPlugin.START_URL, "AccountsGuard");
    }

    @Test
    @Config(manifest = "com.fenronex.app.staff")
    public void staffStartsOnTheStaffPage() {
        starts("com.fenronex.app.staff", StaffGuardPlugin.START_URL, "StaffGuard");
    }
}
