/*
 * Picks the plugins and the start URL for each build before the bridge exists. Packages with
 * neither suffix keep the default config and its bundled start page.
 */
package com.fenronex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/**
 * Starts one of the four apps, told apart by the package name's suffix: each registers the shared
 * plugins, and the accounts and staff apps add their guard and start on its START_URL.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PaymentIntentPlugin.class);
        registerPlugin(OwnerLockPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        String pkg = getPackageName();
        // com.fenronex.app.accounts matches here, while com.fenronex.app and its payments build
        // match neither test.
        if (pkg.endsWith(".accounts")) {
            registerPlugin(AccountsGuardPlugin.class);
            config = new CapConfig.Builder(this).setServerUrl(AccountsGuardPlugin.START_URL).create();
        } else if (pkg.endsWith(".staff")) {
            registerPlugin(StaffGuardPlugin.class);
            config = new CapConfig.Builder(this).setServerUrl(StaffGuardPlugin.START_URL).create();
        }
        // Must come last: BridgeActivity builds the bridge here from the registered plugins and
        // the config field, so anything set after this call is ignored.
        super.onCreate(savedInstanceState);
    }
}
