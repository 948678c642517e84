package com.fenronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 1: each of the four apps starts, registers its plugins and loads its start page. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private static Bridge started(String pkg, String page) {
        MainActivity app = AppHost.start();
        assertEquals(pkg, app.getPackageName());
        assertEquals(page, AppHost.lastLoaded(app));
        Bridge bridge = app.getBridge();
        for (String plugin : new String[] {"PaymentIntent", "OwnerLock", "AppUpdater"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        return bridge;
    }

    @Test
    public void playerStartsOnTheBundledApp() {
        Bridge bridge = started("com.fenronex.app", "https://localhost");
        assertNull(bridge.getPlugin("AccountsGuard"));
        assertNull(bridge.getPlugin("StaffGuard"));
    }

    @Test
    @Config(manifest = "com.fenronex.app.payments")
    public void paymentsStartsOnTheBundledApp() {
        Bridge bridge = started("com.fenronex.app.payments", "https://localhost");
        assertNull(bridge.getPlugin("AccountsGuard"));
        assertNull(bridge.getPlugin("StaffGuard"));
    }

    @Test
    @Config(manifest = "com.fenronex.app.accounts")
    public void accountsStartsOnAccounting() {
        Bridge bridge = started("com.fenronex.app.accounts", AccountsGuardPlugin.START_URL);
        assertNotNull(bridge.getPlugin("AccountsGuard"));
        assertNull(bridge.getPlugin("StaffGuard"));
    }

    @Test
    @Config(manifest = "com.fenronex.app.staff")
    public void staffStartsOnTheStaffPage() {
        Bridge bridge = started("com.fenronex.app.staff", StaffGuardPlugin.START_URL);
        assertNotNull(bridge.getPlugin("StaffGuard"));
        assertNull(bridge.getPlugin("AccountsGuard"));
    }
}
