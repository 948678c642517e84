/*
 * Keeps WebView navigation on the site's two hosts confined to the Accounting and superadmin login
 * pages, and lets files, API calls and other hosts load normally. A blocked load is replaced by
 * the Accounting page, or by the bundled Accounting screen when redirects come in quick
 * succession.
 */
package com.fenronex.app;

import android.net.Uri;
import android.os.SystemClock;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "AccountsGuard")
public class AccountsGuardPlugin extends Plugin {
  static final String START_URL = "https://teamhub.example/accounting.html";

  private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
    "/accounting",
    "/accounting.html",
    "/superadmin-login",
    "/superadmin-login.html"
  ));

  private long lastRedirectAt = 0;

  @Override
  public Boolean shouldOverrideLoad(Uri uri) {
    // Returning null leaves the decision to the bridge's default handling; returning true cancels
    // the original load.
    if (uri == null || uri.getHost() == null) return null;

    String host = uri.getHost().toLowerCase();
    if (!host.equals("teamhub.example") && !host.equals("www.teamhub.example")) return null;

    String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    if (PAGES.contains(path) || isFileOrApi(path)) return null;

    Logger.info("AccountsGuard sent " + path + " to Accounting");
    long now = SystemClock.elapsedRealtime();
    // A second redirect within five seconds falls back to the
    // Accounting screen bundled inside the app.
    if (now - lastRedirectAt < 5000) {
      getBridge().getWebView().loadUrl("file:///android_asset/public/index.html?app=accounts");
    } else {
      // Only this branch moves the timestamp. With a redirect at 10000 ms, one at 12000 ms gets
      // the bundled screen and one at 16000 ms gets START_URL again.
      lastRedirectAt = now;
      getBridge().getWebView().loadUrl(START_URL);
    }
    return true;
  }

  private static boolean isFileOrApi(String path) {
    if (path.startsWith("/api/") || path.startsWith("/assets/") || path.startsWith("/uploads/")) return true;
    // A dot after the last slash marks a file extension. "/img/logo.png" passes through, while
    // "/v1.2/page" and "/report.php" are redirected.
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    return dot > slash && !path.endsWith(".html") && !path.endsWith(".php");
  }
}
