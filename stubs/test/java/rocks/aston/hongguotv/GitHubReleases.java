/*
 * Serves whatever publish last copied into one temporary folder, over HTTPS on a loopback port the
 * system picks, with update-mpv.json rewritten on each publish.
 */
package rocks.aston.hongguotv;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for GitHub's release files behind the download proxy: an HTTPS server on 127.0.0.1
 * that answers a proxied raw.githubusercontent.com or github.com release URL with the file of that
 * name from its release folder, and 404 for anything else. Its certificate is made at build time.
 */
final class GitHubReleases implements AutoCloseable {
    static final File TEST_DATA = new File(System.getProperty("hongguotv.testData", "target/test-data"));
    private static final String RAW = "/https://raw.githubusercontent.com/" + UpdatePolicy.REPOSITORY + "/main/";
    private static final String DOWNLOAD = "/https://github.com/" + UpdatePolicy.REPOSITORY + "/releases/download/";

    final File folder;
    private final HttpsServer server;
    private final SSLContext tls;

    GitHubReleases() throws Exception {
        folder = Files.createTempDirectory("releases").toFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(TEST_DATA, "tls.p12"))) {
            keys.load(input, "hongguo".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "hongguo".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            File file = null;
            if (path.startsWith(RAW) || path.startsWith(DOWNLOAD)) {
                // Unlike GitHub, only the last path segment is looked up, so the tag or folder in
                // the URL is ignored: /releases/download/v9.9.9/hongguo-tv-mpv-0.2.63.apk still
                // returns that APK.
                file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), output);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The device's part: this machine trusts the stand-in's certificate. */
    void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The download proxy setting that points the updater here. */
    String proxy() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Publishes an APK as the release of that version, with its update-mpv.json. */
    File publish(File apk, int versionCode, String versionName) throws Exception {
        String name = "hongguo-tv-mpv-" + versionName + ".apk";
        File asset = new File(folder, name);
        Files.copy(apk.toPath(), asset.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String manifest = new JSONObject()
                .put("schema", 1)
                .put("version_code", versionCode)
                .put("version_name", versionName)
                .put("min_sdk", 23)
                .put("package_name", "rocks.aston.hongguotv.mpv")
                .put("variant", "mpv")
                .put("size", asset.length())
                .put("sha256", UpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(asset.toPath()))))
                .put("download_url", "https://github.com/" + UpdatePolicy.REPOSITORY
                        + "/releases/download/v" + versionName + "/" + name)
                .put("release_notes", "修复若干问题。")
                .toString();
        Files.write(new File(folder, "update-mpv.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        return asset;
    }

    @Override public void close() {
        server.stop(0);
    }
}
