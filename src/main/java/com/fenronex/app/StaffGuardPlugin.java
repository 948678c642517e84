package com.fenronex.app;

import android.net.Uri;
import android.os.SystemClock;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * "StaffGuard" — keeps the staff app on the staff pages. Any other page on
 * the site (files and API calls aside) is blocked and the WebView is sent
 * back to the staff start page.
 */
@CapacitorPlugin(name = "StaffGuard")
public class StaffGuardPlugin extends Plugin {

    // The pages the staff app may open on the site.
    private static final Set<String> STAFF_PAGES = new HashSet<>(Arrays.asList(
        "/staff-app", "/staff-app.html",
        "/member-login", "/member-login.html",
        "/member-dashboard", "/member-dashboard.html"
    ));

    static final String START_URL = "https://main-site.example/staff-app.html";
    private static final String REDIRECT_FALLBACK_URL = "file:///android_asset/public/index.html?app=staff";
    private static final long REDIRECT_LOOP_WINDOW_MS = 5000L;
    private long lastRedirectAt = 0L;

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        if (uri == null || uri.getHost() == null) return null;
        String host = uri.getHost().toLowerCase();
        if (!host.equals("main-site.example") && !host.equals("www.main-site.example")) return null;

        // An empty path counts as "/", which is not a staff page, so the bare site root is
        // redirected.
        String path = (uri.getPath() != null && !uri.getPath().isEmpty()) ? uri.getPath() : "/";
        if (STAFF_PAGES.contains(path) || isFileOrApi(path)) return null;

        Logger.warn("StaffGuard blocked player page: " + path);
        // A second redirect inside the window means the start page itself was
        // redirected; load the bundled page instead of looping.
        long now = SystemClock.elapsedRealtime();
        // Example: a redirect at 10,000 ms, then a block at 13,000 ms, loads the bundled page.
        // lastRedirectAt stays at 10,000, so a block at 16,000 ms goes to START_URL again.
        if (now - lastRedirectAt < REDIRECT_LOOP_WINDOW_MS) {
            getBridge().getWebView().loadUrl(REDIRECT_FALLBACK_URL);
        } else {
            lastRedirectAt = now;
            getBridge().getWebView().loadUrl(START_URL);
        }
        return true;
    }

    private static boolean isFileOrApi(String path) {
        if (path.startsWith("/api/") || path.startsWith("/assets/") || path.startsWith("/uploads/")) return true;
        int lastSlash = path.lastIndexOf('/');
        int lastDot = path.lastIndexOf('.');
        // A dot in the last segment marks a file, but .html and .php count as pages. /logo.png
        // passes, while /v1.2/page and /admin.php do not.
        return lastDot > lastSlash && !path.endsWith(".html") && !path.endsWith(".php");
    }
}
