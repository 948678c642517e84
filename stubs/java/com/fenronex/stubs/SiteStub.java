/*
 * Serves a folder over HTTPS on a fixed local port. publish writes an APK and merges its entry,
 * with a hex SHA-256, into version.json, and both handlers reread that folder on each request, so
 * a file changed after publishing is served as changed. close must run before another instance can
 * bind the port.
 */
package com.fenronex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the site https://teamhub.example, with only what AppUpdaterPlugin asks of it. It
 * serves a folder's files under /downloads/: version.json, as a release publishes it, and the
 * APKs it names. /api/index.php?action=appUpdate&app=NAME answers that app's version.json entry
 * (versionCode, versionName, sha256, size, notes, minVersionCode), or with file=1 its APK, but only
 * for the bearer token it was started with; any other caller gets 401. HTTPS on 127.0.0.1:443 with
 * the key store's certificate for teamhub.example; a hosts file points the name here.
 */
public final class SiteStub implements AutoCloseable {
    private final Path downloads;
    private final String token;
    private final HttpsServer server;

    public SiteStub(Path downloads, String token, Path keyStore, char[] password) throws Exception {
        this.downloads = downloads;
        this.token = token;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/", this::download);
        server.createContext("/api/index.php", this::appUpdate);
        server.start();
    }

    /** Publishes an APK as a release does: the file, and its entry in version.json. */
    public void publish(String app, long versionCode, String versionName, long minVersionCode,
            String notes, byte[] apk) throws Exception {
        String name = app + "-" + versionCode + ".apk";
        Files.write(downloads.resolve(name), apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        Path index = downloads.resolve("version.json");
        JSONObject all = Files.exists(index) ? new JSONObject(Files.readString(index)) : new JSONObject();
        all.put(app, new JSONObject().put("apk", "/downloads/" + name).put("sha256", sha.toString())
            .put("size", apk.length).put("versionCode", versionCode).put("versionName", versionName)
            .put("minVersionCode", minVersionCode).put("notes", notes));
        Files.writeString(index, all.toString());
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
        Path file = downloads.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private void appUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"login needed\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Path index = downloads.resolve("version.json");
            JSONObject entry = Files.exists(index)
                ? new JSONObject(Files.readString(index)).optJSONObject(query.getOrDefault("app", "")) : null;
            if (!"appUpdate".equals(query.get("action")) || entry == null) {
                send(exchange, 404, "{\"error\":\"no such app\"}".getBytes(StandardCharsets.UTF_8));
            } else if ("1".equals(query.get("file"))) {
                send(exchange, 200, Files.readAllBytes(downloads.resolve(entry.getString("apk").substring("/downloads/".length()))));
            } else {
                entry.remove("apk");
                send(exchange, 200, entry.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
