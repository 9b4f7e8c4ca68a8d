package com.lanrazo.fallout2ce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the releases service (its API host and its download host), which can't be reached
 * here: an HTTPS server on loopback port 443 that answers the latest-release request of a
 * repository from the APK file that it is given, and serves that APK. The test JVM reaches it by
 * its settings, a hosts file (stubs/hosts) and a trust store (target/trust.p12), so that the
 * app's URLs stay as they are.
 */
final class ReleasesServer implements AutoCloseable {
    private final HttpsServer server;

    /**
     * Serves the APK as the latest release of the repository, tagged "v" and its version name;
     * a digest that is given replaces the APK's own.
     */
    ReleasesServer(String repository, File apk, String digest) throws Exception {
        String tag = "v" + versionName(apk);
        String download = "/" + repository + "/releases/download/" + tag + "/" + apk.getName();
        String release = "{\"tag_name\":\"" + tag + "\",\"name\":\"" + tag + "\",\"body\":\"A newer release\","
                + "\"draft\":false,\"prerelease\":false,\"assets\":[{\"name\":\"" + apk.getName()
                + "\",\"size\":" + apk.length() + ",\"digest\":\"" + (digest != null ? digest : digest(apk))
                + "\",\"browser_download_url\":\"https://github.com" + download + "\"}]}";
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("releases.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/repos/" + repository + "/releases/latest",
                exchange -> send(exchange, release.getBytes(StandardCharsets.UTF_8)));
        server.createContext(download, exchange -> send(exchange, Files.readAllBytes(apk.toPath())));
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    // The version name that aapt2 reads from the APK's manifest.
    private static String versionName(File apk) throws IOException, InterruptedException {
        Process aapt = new ProcessBuilder("aapt2", "dump", "badging", apk.getPath()).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(aapt.getInputStream(),
                StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                out.append(line).append('\n');
            }
        }
        aapt.waitFor();
        Matcher name = Pattern.compile("versionName='([^']*)'").matcher(out);
        if (!name.find()) {
            throw new IOException("no version in " + apk.getName());
        }
        return name.group(1);
    }

    private static String digest(File apk) throws Exception {
        StringBuilder hex = new StringBuilder("sha256:");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
