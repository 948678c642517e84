/*
 * Each test runs a fresh HTTPS site over a temporary folder, publishes releases into it and drives
 * the AppUpdater plugin through the bridge. Robolectric's package manager shadow plays the
 * installer, and the activity's started-intent queue shows what the plugin launched. An update
 * must also find package info for its downloaded file, so tests register that path with downloaded
 * before they call update.
 */
package com.fenronex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.fenronex.stubs.SiteStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Jobs 9 to 12: update checks and installs against the stand-in site, and the download page. */
@RunWith(AppTestRunner.class)
public class AppUpdaterTest {
    private static final String TOKEN = "owner-session-token";
    /**
     * Arbitrary bytes: publish derives the size and SHA-256 from them, and the tests compare
     * sizeBytes and the downloaded file against them.
     */
    private static final byte[] APK = "an APK's bytes".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SiteStub site;

    @Before
    public void startSite() throws Exception {
        // A new site for each test, closed in stopSite, because every instance binds the same
        // local port and a second bind would fail while one is still open.
        site = new SiteStub(folder.getRoot().toPath(), TOKEN, Paths.get("target/teamhub.p12"), "changeit".toCharArray());
    }

    @After
    public void stopSite() {
        site.close();
    }

    private static JSONObject auth(String token) throws Exception {
        // The site compares only the token, read from the Authorization bearer header; it reads
        // neither userId nor role.
        return new JSONObject().put("auth", new JSONObject().put("userId", "7").put("role", "owner").put("token", token));
    }

    /** The installer's reading of the downloaded archive, and its install permission. */
    private static File downloaded(MainActivity app, String name, long versionCode, boolean mayInstall) {
        // This is where the update lands, cache/updates/NAME-CODE.apk. For example, payments and 2
        // give updates/payments-2.apk, which the install test then sees through the file provider.
        File apk = new File(app.getCacheDir(), "updates/" + name + "-" + versionCode + ".apk");
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        // The shadow returns archive info only for this registered path; registering null, as
        // updateRefusesWhatItCannotInstall does, makes the archive unreadable.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        return apk;
    }

    private static String status(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getString("status");
    }

    @Test
    public void publicCheckReadsVersionJson() throws Exception {
        site.publish("player", 3, "1.2", 2, "Faster sync", APK);
        JSONObject data = AppHost.call(AppHost.start(), "AppUpdater", "check", new JSONObject()).getJSONObject("data");
        assertEquals("player", data.getString("app"));
        assertFalse(data.getBoolean("private"));
        // The published minVersionCode 2 is above this current 1, and required is expected true;
        // the private check publishes 0 and expects false.
        assertEquals(1, data.getLong("currentVersionCode"));
        assertEquals(3, data.getLong("latestVersionCode"));
        assertEquals("Faster sync", data.getString("notes"));
        assertEquals(APK.length, data.getLong("sizeBytes"));
        assertTrue(data.getBoolean("updateAvailable"));
        assertTrue(data.getBoolean("required"));
    }

    @Test
    @Config(manifest = "com.fenronex.app.accounts")
    public void privateCheckNeedsTheCallersLogin() throws Exception {
        site.publish("accounts", 2, "1.1", 0, "", APK);
        MainActivity app = AppHost.start();
        JSONObject data = AppHost.call(app, "AppUpdater", "check", auth(TOKEN)).getJSONObject("data");
        assertTrue(data.getBoolean("private"));
        assertEquals(2, data.getLong("latestVersionCode"));
        assertTrue(data.getBoolean("updateAvailable"));
        assertFalse(data.getBoolean("required"));

        // With no auth, or with a token other than the site's, the site answers 401 and the check
        // fails.
        assertFalse(AppHost.call(app, "AppUpdater", "check", new JSONObject()).getBoolean("success"));
        assertFalse(AppHost.call(app, "AppUpdater", "check", auth("someone-else")).getBoolean("success"));
    }

    @Test
    @Config(manifest = "com.fenronex.app.payments")
    public void updateHandsTheCheckedApkToTheInstaller() throws Exception {
        site.publish("payments", 2, "1.1", 0, "", APK);
        MainActivity app = AppHost.start();
        File apk = downloaded(app, "payments", 2, true);
        assertEquals("installing", status(AppHost.call(app, "AppUpdater", "update", auth(TOKEN))));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The authority is the package name plus .fileprovider, and the path is the cache-relative
        // updates/payments-2.apk.
        assertEquals("content://com.fenronex.app.payments.fileprovider/updates/payments-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without this flag the installer could not read the content URI it is handed.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateAsksForTheInstallPermission() throws Exception {
        site.publish("player", 2, "1.1", 0, "", APK);
        MainActivity app = AppHost.start();
        File apk = downloaded(app, "player", 2, false);
        // When installs are not allowed, the plugin opens the unknown-sources settings screen
        // instead of the installer, and the downloaded file stays on disk.
        assertEquals("needs_permission", status(AppHost.call(app, "AppUpdater", "update", new JSONObject())));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(apk.exists());
    }

    @Test
    @Config(manifest = "com.fenronex.app.staff")
    public void updateRefusesWhatItCannotInstall() throws Exception {
        MainActivity app = AppHost.start();
        // Publishing after start is fine because the site reads version.json afresh on every
        // request.
        site.publish("staff", 1, "1.0", 0, "", APK);
        assertEquals("up_to_date", status(AppHost.call(app, "AppUpdater", "update", new JSONObject())));

        site.publish("staff", 2, "1.1", 0, "", APK);
        File apk = downloaded(app, "staff", 2, true);
        // Overwrites the served APK after publishing, so its bytes no longer match the sha256 in
        // version.json; the update must fail and delete what it downloaded.
        Files.write(folder.getRoot().toPath().resolve("staff-2.apk"), "tampered".getBytes());
        assertFalse(AppHost.call(app, "AppUpdater", "update", new JSONObject()).getBoolean("success"));
        assertFalse(apk.exists());

        // Republishing restores bytes that match, so only the unreadable package info set below is
        // left to cause a refusal.
        site.publish("staff", 2, "1.1", 0, "", APK);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), null);
        assertEquals("invalid_package", status(AppHost.call(app, "AppUpdater", "update", new JSONObject())));
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadPageOpensInTheBrowser() throws Exception {
        MainActivity app = AppHost.start();
        assertTrue(AppHost.call(app, "AppUpdater", "openDownloadPage", new JSONObject()).getBoolean("success"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://teamhub.example/app", browser.getDataString());
    }
}
