/*
 * Checks a server for a newer build of this app, downloads it into the cache and hands it to the
 * system installer, through check, update and openDownloadPage. The package name picks a channel
 * key: accounts and payments query an authenticated API endpoint, and other keys read a shared
 * version.json. Network work runs on one background thread, so a queued check and update run one
 * after the other. update reuses a cached APK whose SHA-256 matches or downloads a new one, then
 * checks package name, version code and certificates before launching the installer.
 */
package com.fenronex.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

  private static final String SITE = "https://teamhub.example";
  private static final String VERSION_URL = SITE + "/downloads/version.json";
  /**
   * This 150 MiB (157,286,400 bytes) cap is checked against the announced length and again while
   * streaming; version JSON is capped at 64 KiB.
   */
  private static final long MAX_APK_BYTES = 150L * 1024L * 1024L;
  private static final int MAX_JSON_BYTES = 64 * 1024;

  /**
   * A single worker thread keeps network and file work off the caller's thread and runs check and
   * update jobs in queue order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * This flag is set on the calling thread before the job is queued and cleared in the job's
   * finally block. A second update call while one is queued or running is therefore rejected.
   */
  private volatile boolean busy = false;

  private static final class Auth {
    final String userId;
    final String role;
    final String token;
    Auth(String userId, String role, String token) {
      this.userId = userId;
      this.role = role;
      this.token = token;
    }
  }

  // The release channel is chosen from the package name suffix.
  private String appKey() {
    String pkg = getContext().getPackageName();
    if (pkg.endsWith(".accounts")) return "accounts";
    if (pkg.endsWith(".payments")) return "payments";
    if (pkg.endsWith(".staff")) return "staff";
    return "player";
  }

  private boolean privateApp() {
    String key = appKey();
    return "payments".equals(key) || "accounts".equals(key);
  }

  /**
   * For the accounts app a check requests ...?action=appUpdate&app=accounts, and a download adds
   * &file=1.
   */
  private String privateUrl(boolean forDownload) {
    return SITE + "/api/index.php?action=appUpdate&app=" + appKey() + (forDownload ? "&file=1" : "");
  }

  private Auth authOf(PluginCall call) {
    JSObject a = call.getObject("auth");
    if (a == null) return null;
    String userId = a.optString("userId", "");
    String role   = a.optString("role",   "");
    String token  = a.optString("token",  "");
    // Missing fields read as empty strings. The user id must be 1 to 10 digits, the token 1 to 512
    // characters and the role at most 40 characters; anything else yields null, which a private
    // channel treats as not logged in.
    if (!userId.matches("^[0-9]{1,10}$") || token.isEmpty()
        || token.length() > 512 || role.length() > 40) return null;
    return new Auth(userId, role, token);
  }

  private void sign(HttpURLConnection conn, Auth auth) {
    // A null auth sends no headers, which is how public APK downloads are made.
    if (auth == null) return;
    conn.setRequestProperty("Authorization", "Bearer " + auth.token);
    conn.setRequestProperty("X-Audit-Token", auth.token);
    conn.setRequestProperty("X-Audit-User-Id", auth.userId);
    conn.setRequestProperty("X-Audit-Role", auth.role);
  }

  private long installedVersionCode() throws Exception {
    PackageInfo info = getContext().getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
    // From Android P the long code is read, which also carries the major version; older releases
    // only have the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
  }

  private String installedVersionName() {
    try {
      PackageInfo info = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      return info.versionName;
    } catch (Exception e) {
      return "";
    }
  }

  private HttpURLConnection open(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so any 3xx answer fails the callers' 200 check instead of
    // loading from another location.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(20000);
    conn.setUseCaches(false);
    conn.setRequestProperty("Cache-Control", "no-cache");
    return conn;
  }

  private JSONObject fetchLatest(Auth auth) throws Exception {
    if (privateApp()) return fetchPrivate(auth);
    HttpURLConnection conn = open(VERSION_URL + "?t=" + System.currentTimeMillis());
    try {
      if (conn.getResponseCode() != 200) {
        throw new Exception("version.json HTTP " + conn.getResponseCode());
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) != -1) {
          buffer.write(tmp, 0, n);
          // The size is checked after each 8 KiB chunk, so reading stops soon after passing 64 KiB
          // instead of buffering an unbounded body.
          if (buffer.size() > MAX_JSON_BYTES) throw new Exception("version.json too large");
        }
      }
      JSONObject all = new JSONObject(buffer.toString("UTF-8"));
      JSONObject app = all.getJSONObject(appKey());
      String apk = app.getString("apk");
      String sha = app.getString("sha256").toLowerCase();
      // The path must be a single file name under /downloads/, because update appends it to SITE.
      // The hash must be 64 hex characters after lowercasing.
      if (!apk.matches("^/downloads/[A-Za-z0-9._-]+\\.apk$") || apk.contains("..")) {
        throw new Exception("bad apk path");
      }
      if (!sha.matches("^[0-9a-f]{64}$")) throw new Exception("bad sha256");
      if (app.getLong("versionCode") <= 0) throw new Exception("bad versionCode");
      return app;
    } finally {
      conn.disconnect();
    }
  }

  private JSONObject fetchPrivate(Auth auth) throws Exception {
    if (auth == null) throw new Exception("login needed");
    HttpURLConnection conn = open(privateUrl(false) + "&t=" + System.currentTimeMillis());
    sign(conn, auth);
    try {
      if (conn.getResponseCode() != 200) {
        throw new Exception("appUpdate HTTP " + conn.getResponseCode());
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) != -1) {
          buffer.write(tmp, 0, n);
          if (buffer.size() > MAX_JSON_BYTES) throw new Exception("appUpdate too large");
        }
      }
      JSONObject app = new JSONObject(buffer.toString("UTF-8"));
      // A missing or non-positive versionCode becomes {versionCode: 0}. check then reports no
      // update, and update answers up_to_date for any installed code of zero or more.
      if (app.optLong("versionCode", 0) <= 0) {
        return new JSONObject().put("versionCode", 0);
      }
      if (!app.getString("sha256").toLowerCase().matches("^[0-9a-f]{64}$")) {
        throw new Exception("bad sha256");
      }
      return app;
    } finally {
      conn.disconnect();
    }
  }

  @PluginMethod
  public void check(PluginCall call) {
    // Auth is read on the calling thread before the job is queued; fetchLatest decides whether it
    // is needed.
    Auth auth = authOf(call);
    executor.execute(() -> {
      try {
        long currentCode = installedVersionCode();
        // Cached APKs at or below the installed version are removed before each check.
        cleanOldDownloads(currentCode);

        JSONObject latest = fetchLatest(auth);
        long latestCode = latest.getLong("versionCode");

        JSObject result = new JSObject();
        result.put("app", appKey());
        result.put("private", privateApp());
        result.put("currentVersionCode", currentCode);
        result.put("currentVersionName", installedVersionName());
        result.put("latestVersionCode", latestCode);
        result.put("latestVersionName", latest.optString("versionName", ""));
        result.put("notes", latest.optString("notes", ""));
        result.put("sizeBytes", latest.optLong("size", 0));
        result.put("updateAvailable", latestCode > currentCode);
        // With minVersionCode 12 and installed code 10, required is true; with installed code 12
        // it is false.
        result.put("required", latest.optLong("minVersionCode", 0) > currentCode);
        call.resolve(result);
      } catch (Exception e) {
        Logger.warn("AppUpdater check failed: " + e.getMessage());
        call.reject("Could not check for updates");
      }
    });
  }

  @PluginMethod
  public void update(PluginCall call) {
    if (busy) {
      call.reject("Update already in progress");
      return;
    }
    busy = true;
    Auth auth = authOf(call);
    executor.execute(() -> {
      try {
        long currentCode = installedVersionCode();
        JSONObject latest = fetchLatest(auth);
        long latestCode = latest.getLong("versionCode");
        // A latest code equal to or below the installed one ends with up_to_date without touching
        // the cache.
        if (latestCode <= currentCode) {
          resolveStatus(call, "up_to_date");
          return;
        }

        String expected = latest.getString("sha256").toLowerCase();
        File dir = new File(getContext().getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
          throw new Exception("cannot create cache folder");
        }
        // Files are named by channel and version, e.g. accounts-15.apk, which is the form
        // cleanOldDownloads parses.
        File apk = new File(dir, appKey() + "-" + latestCode + ".apk");

        // A file left by an earlier run, for example after a needs_permission answer, is reused
        // when its hash already matches. Otherwise it is downloaded again and its hash is checked.
        if (!(apk.exists() && expected.equals(sha256(apk)))) {
          if (privateApp()) {
            download(privateUrl(true), apk, latest.optLong("size", 0), auth);
          } else {
            String apkUrl = SITE + latest.getString("apk");
            download(apkUrl, apk, latest.optLong("size", 0), null);
          }
          if (!expected.equals(sha256(apk))) {
            apk.delete();
            throw new Exception("checksum mismatch");
          }
        }

        // Besides the hash, the archive must carry this app's package name and a higher version
        // code, and it must pass the certificate comparison.
        if (!isSameAppAndNewer(apk, currentCode)) {
          apk.delete();
          resolveStatus(call, "invalid_package");
          return;
        }

        PackageManager pm = getContext().getPackageManager();
        // From Android O, installing needs the user's per-app permission. The settings screen is
        // opened, and the caller must call update again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
          Intent settings = new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName()));
          settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(settings);
          resolveStatus(call, "needs_permission");
          return;
        }

        // getUriForFile throws unless a FileProvider with authority package name plus
        // ".fileprovider" covers the cache updates folder. The exception lands in the catch and
        // rejects the call.
        Uri apkUri = FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the private cache file through the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(install);
        resolveStatus(call, "installing");
      } catch (Exception e) {
        Logger.warn("AppUpdater update failed: " + e.getMessage());
        call.reject("Update download failed. Please check your internet and try again.");
      } finally {
        busy = false;
      }
    });
  }

  @PluginMethod
  public void openDownloadPage(PluginCall call) {
    try {
      Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/app"));
      browser.addCategory(Intent.CATEGORY_BROWSABLE);
      browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(browser);
      call.resolve();
    } catch (Exception e) {
      call.reject("No browser found");
    }
  }

  private void resolveStatus(PluginCall call, String status) {
    JSObject result = new JSObject();
    result.put("status", status);
    call.resolve(result);
  }

  private void download(String urlText, File destination, long expectedSize, Auth auth) throws Exception {
    // Data goes to a .part file that is renamed onto the destination only after the whole body is
    // read, so a failed transfer never leaves partial data under the final name.
    File temporary = new File(destination.getPath() + ".part");
    HttpURLConnection conn = open(urlText);
    sign(conn, auth);
    try {
      if (conn.getResponseCode() != 200) {
        throw new Exception("APK HTTP " + conn.getResponseCode());
      }
      long total = conn.getContentLengthLong();
      // Without a Content-Length header, the size from the version record is used for the limit
      // and for progress. A size of zero turns progress events off.
      if (total <= 0) total = expectedSize;
      if (total > MAX_APK_BYTES) throw new Exception("APK too large");

      try (InputStream in = conn.getInputStream();
           FileOutputStream out = new FileOutputStream(temporary)) {
        byte[] data = new byte[65536];
        long done = 0;
        int n;
        int lastProgress = -1;
        while ((n = in.read(data)) != -1) {
          done += n;
          if (done > MAX_APK_BYTES) throw new Exception("APK too large");
          out.write(data, 0, n);
          if (total > 0) {
            // Progress is an integer percent, capped at 100 if more bytes arrive than announced.
            // For example, 65,536 of 2,000,000 bytes gives 3, and an event fires only when the
            // value changes.
            int progress = (int) Math.min(100, (done * 100) / total);
            if (progress != lastProgress) {
              lastProgress = progress;
              JSObject event = new JSObject();
              event.put("percent", progress);
              notifyListeners("updateProgress", event);
            }
          }
        }
      }
      if (destination.exists()) destination.delete();
      if (!temporary.renameTo(destination)) throw new Exception("cannot save APK");
    } finally {
      conn.disconnect();
      // After a successful rename the temporary file is already gone; after any failure this
      // removes the partial data.
      if (temporary.exists()) temporary.delete();
    }
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] data = new byte[65536];
      int n;
      while ((n = in.read(data)) != -1) {
        digest.update(data, 0, n);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private boolean isSameAppAndNewer(File apk, long currentCode) {
    try {
      PackageManager pm = getContext().getPackageManager();
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
          : PackageManager.GET_SIGNATURES;
      PackageInfo download = pm.getPackageArchiveInfo(apk.getPath(), flags);
      if (download == null) return false;
      if (!getContext().getPackageName().equals(download.packageName)) return false;
      long downloadCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? download.getLongVersionCode() : download.versionCode;
      if (downloadCode <= currentCode) return false;

      Set<String> downloadCerts = certs(download);
      if (downloadCerts.isEmpty()) return true;
      Set<String> installedCerts = certs(
          pm.getPackageInfo(getContext().getPackageName(), flags));
      // retainAll keeps only fingerprints present in both sets, and one shared certificate is
      // enough to accept.
      downloadCerts.retainAll(installedCerts);
      return !downloadCerts.isEmpty();
    } catch (Exception e) {
      Logger.warn("AppUpdater package check failed: " + e.getMessage());
      return false;
    }
  }

  private static Set<String> certs(PackageInfo pkg) throws Exception {
    HashSet<String> fingerprints = new HashSet<>();
    // With one signer, the rotation history includes past certificates as well as the current one.
    // The legacy signatures are added afterwards, so both sources feed the same set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pkg.signingInfo != null) {
      addCerts(fingerprints,
          pkg.signingInfo.hasMultipleSigners()
              ? pkg.signingInfo.getApkContentsSigners()
              : pkg.signingInfo.getSigningCertificateHistory());
    }
    @SuppressWarnings("deprecation")
    Signature[] old = pkg.signatures;
    addCerts(fingerprints, old);
    return fingerprints;
  }

  private static void addCerts(Set<String> out, Signature[] signatures) throws Exception {
    if (signatures == null) return;
    // digest() resets the MessageDigest after each call, so one instance hashes each certificate
    // independently.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (Signature certificate : signatures) {
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest(certificate.toByteArray())) {
        hex.append(String.format("%02x", b));
      }
      out.add(hex.toString());
    }
  }

  private void cleanOldDownloads(long currentCode) {
    File dir = new File(getContext().getCacheDir(), "updates");
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      String name = file.getName();
      try {
        // This takes the text after the last hyphen and strips .apk and .part. accounts-15.apk and
        // accounts-15.apk.part both give 15 and are deleted once the installed code reaches 15.
        long version = Long.parseLong(
          name.substring(name.lastIndexOf('-') + 1).replace(".apk", "").replace(".part", ""));
        if (version <= currentCode) file.delete();
      } catch (Exception ignored) {
        // Any name that does not parse to a number is deleted as well.
        file.delete();
      }
    }
  }
}
