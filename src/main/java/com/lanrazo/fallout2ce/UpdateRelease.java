package com.lanrazo.fallout2ce;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules of the update check: where releases come from, which one and which file to take. */
final class UpdateRelease {
    /** Automatic checks are a day apart. */
    static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;
    /** The largest APK that is taken. */
    static final long MAX_SIZE = 128L * 1024 * 1024;
    private static final Pattern REPOSITORY = Pattern.compile("[A-Za-z0-9-]+/[A-Za-z0-9._-]+");
    private static final Pattern PUBLISHED_PACKAGE = Pattern.compile("io\\.github\\.([A-Za-z0-9-]+)\\.([A-Za-z0-9_]+)");
    /** A tag is "v" and a version name such as 1.3.0-mobile.12. */
    private static final Pattern TAG = Pattern.compile("v(\\d{1,3})\\.(\\d{1,2})\\.(\\d{1,2})-mobile\\.(\\d{1,2})");
    private static final Pattern DIGEST = Pattern.compile("sha256:[0-9a-f]{64}");
    private static final String[] HOSTS = {"github.com", "api.github.com",
            "objects.githubusercontent.com", "release-assets.githubusercontent.com"};
    private static final String[] KNOWN_ABIS = {"arm64-v8a", "armeabi-v7a", "x86_64", "x86"};

    private UpdateRelease() {
    }

    /**
     * The repository ("owner/name") whose releases update this app, or null when the app does not
     * update itself: only release builds do. A set value names another repository; without one,
     * a package published as io.github.owner.name gives owner/name.
     */
    static String repository(String packageName, String buildType, boolean debug, String value) {
        if (debug || !"release".equals(buildType)) {
            return null;
        }
        String setting = value == null ? "" : value.trim();
        if (!setting.isEmpty()) {
            return REPOSITORY.matcher(setting).matches() ? setting : null;
        }
        Matcher published = PUBLISHED_PACKAGE.matcher(packageName);
        return published.matches() ? published.group(1) + "/" + published.group(2) : null;
    }

    /** A manual check always runs; an automatic one a day after the last, or when the clock went back. */
    static boolean shouldCheck(long now, long previous, boolean manual) {
        return manual || now < previous || now - previous >= CHECK_INTERVAL_MS;
    }

    /**
     * The version code of a tag: v1.3.0-mobile.12 gives 1030012, two digits for each part after
     * the first. An unrecognized tag gives -1.
     */
    static long versionCode(String tag) {
        Matcher matcher = TAG.matcher(tag == null ? "" : tag);
        if (!matcher.matches()) {
            return -1;
        }
        return Long.parseLong(matcher.group(1)) * 1000000 + Long.parseLong(matcher.group(2)) * 10000
                + Long.parseLong(matcher.group(3)) * 100 + Long.parseLong(matcher.group(4));
    }

    /**
     * The index of the APK for the first of the device's ABIs that has one, else of an APK that
     * names no ABI; -1 when there is none.
     */
    static int assetIndex(String[] names, String[] abis) {
        for (String abi : abis) {
            for (int i = 0; i < names.length; i++) {
                if (isApk(names[i]) && abiOf(names[i]).equals(abi)) {
                    return i;
                }
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (isApk(names[i]) && abiOf(names[i]).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isApk(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    // The ABI that an APK's name ends with before ".apk", such as app-arm64-v8a.apk; "" for none.
    private static String abiOf(String name) {
        String base = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
        for (String abi : KNOWN_ABIS) {
            if (base.endsWith("-" + abi) || base.endsWith("_" + abi)) {
                return abi;
            }
        }
        return "";
    }

    /**
     * An asset is taken when it is an APK of that tag in that repository's releases, of a size
     * that is allowed, with a SHA-256 digest.
     */
    static boolean validAsset(String url, String repository, String tag, long size, String digest) {
        String prefix = "https://github.com/" + repository + "/releases/download/" + tag + "/";
        return url != null && url.startsWith(prefix) && isApk(url)
                && url.indexOf('/', prefix.length()) < 0 && url.length() > prefix.length() + 4
                && size > 0 && size <= MAX_SIZE && digest != null && DIGEST.matcher(digest).matches();
    }

    /** Only HTTPS to the release service's own hosts, on their default port. */
    static boolean trustedUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1
                    && uri.getHost() != null
                    && Arrays.asList(HOSTS).contains(uri.getHost().toLowerCase(Locale.ROOT));
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    /** True when the file's SHA-256 is the one in a digest such as "sha256:<hex>". */
    static boolean matchesDigest(File file, String digest) throws IOException {
        if (digest == null || !DIGEST.matcher(digest).matches()) {
            return false;
        }
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1;) {
                sha.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder("sha256:");
        for (byte b : sha.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString().equals(digest);
    }

    /** True when both have signers and they are the same ones. */
    static boolean sameSigners(byte[][] installed, byte[][] candidate) {
        return installed != null && candidate != null && installed.length > 0
                && contains(installed, candidate) && contains(candidate, installed);
    }

    private static boolean contains(byte[][] all, byte[][] some) {
        for (byte[] one : some) {
            boolean found = false;
            for (byte[] other : all) {
                found |= Arrays.equals(one, other);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
