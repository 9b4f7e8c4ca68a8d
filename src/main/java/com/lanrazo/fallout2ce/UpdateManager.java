/*
 * Keeps one app-wide update state machine that checks the configured repository's latest GitHub
 * release, picks an APK asset for the device ABIs, downloads it into the cache directory, verifies
 * it against the release metadata and the installed package, and installs it through a
 * PackageInstaller session. Public entry points are synchronized on the class and mostly switch
 * state, while network, file and installer work runs on one background thread. Each background
 * task captures the generation counter and drops its result once configure has moved to another
 * repository. initialize must run first; configure then queues a restore of the cached release and
 * APK, and checks requested meanwhile are deferred until it ends. The UI polls state, error,
 * string and progress, and install also needs setActive, resumed and a token from activeToken,
 * with installResult handling the installer's broadcast.
 */
package com.lanrazo.fallout2ce;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the private constructor keeps it from being instantiated, so all callers
 * share the single state held in the static fields.
 */
final class UpdateManager
{
    /**
     * Values reported by state(). UNSUPPORTED means no repository is configured, PERMISSION means
     * the install waits for the unknown-sources permission, and NO_ASSET means a newer tag exists
     * but yields no usable asset.
     */
    static final int UNSUPPORTED = -1;
    static final int IDLE = 0;
    static final int CHECKING = 1;
    static final int UP_TO_DATE = 2;
    static final int AVAILABLE = 3;
    static final int DOWNLOADING = 4;
    static final int DOWNLOADED = 5;
    static final int INSTALLING = 6;
    static final int ERROR = 7;
    static final int PERMISSION = 8;
    static final int NO_ASSET = 9;

    /**
     * Detail for state ERROR, read through error(); SERVICE_ERROR comes from HTTP 403 or 429
     * during a check.
     */
    static final int NO_ERROR = 0;
    static final int CHECK_ERROR = 1;
    static final int SERVICE_ERROR = 2;
    static final int DOWNLOAD_ERROR = 3;
    static final int INVALID_APK = 4;
    static final int INSTALL_ERROR = 5;

    /**
     * The random suffix gives the result broadcast a different action in each process, so
     * installResult only accepts intents built by this process's PendingIntent.
     */
    static final String INSTALL_ACTION = "example.fallout2ce.UPDATE_INSTALL." + UUID.randomUUID();

    private static final String TAG = "FalloutUpdate";
    /**
     * One thread runs tasks one at a time in submission order, so the restore queued by configure
     * finishes before any later check, download or install task starts.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static Application context;
    private static SharedPreferences preferences;
    private static String repository;
    private static String appVersion;
    private static long installedVersion;
    /**
     * Guarded by the class lock, like the other non-volatile fields below.
     */
    private static int state = UNSUPPORTED;
    private static int error = NO_ERROR;
    private static JSONObject release;
    private static File readyFile;
    private static String problem = "";
    /**
     * Volatile because the worker updates them during a download while progress() reads them
     * without taking the lock.
     */
    private static volatile long total;
    private static volatile long downloaded;
    /**
     * activeScreen is the update screen's visibility; screenToken is bumped on each setActive so a
     * token handed to an older screen no longer matches.
     */
    private static boolean activeScreen;
    private static long screenToken;
    private static boolean foreground;
    /**
     * Set by cancel and configure to stop the download loop; activeConnection lets them disconnect
     * a blocked read from another thread.
     */
    private static volatile boolean cancelled;
    private static volatile HttpURLConnection activeConnection;
    /**
     * Incremented by configure; tasks whose captured value differs discard their results instead
     * of overwriting the new repository's state.
     */
    private static int generation;
    /**
     * While restoring is true, check calls are folded into pendingCheck and pendingManual and
     * replayed when restore finishes.
     */
    private static boolean restoring;
    private static boolean automaticCheckAttempted;
    private static boolean pendingCheck;
    private static boolean pendingManual;
    /**
     * The committed installer session awaiting its result; -1 means none, and sessionScreenToken
     * records which screen instance started it.
     */
    private static int sessionId = -1;
    private static long sessionScreenToken;
    private static PendingIntent sessionResult;

    private UpdateManager() {
    }

    /**
     * Only the first call takes effect. If the installed package cannot be read, installedVersion
     * stays 0 and appVersion stays null before configure("") resolves the repository.
     */
    static synchronized void initialize(Context target) {
        if (context != null) {
            return;
        }
        context = (Application) target.getApplicationContext();
        preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installedVersion = code(info);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot read installed version", e);
        }
        configure("");
    }

    static synchronized void configure(String value) {
        if (context == null) {
            return;
        }
        // A null result from UpdateRelease.repository turns updates off and leaves the state
        // UNSUPPORTED.
        String next = UpdateRelease.repository(context.getPackageName(), "release", false, value);
        // An unchanged repository returns early, so repeated calls keep any running download or
        // ready APK.
        if (next == null ? repository == null : next.equals(repository)) {
            return;
        }
        // Stops the old repository's work first: the flag ends the download loop and the
        // disconnect unblocks a read in progress.
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        // finishSession clears sessionId at once so a late result for the old session is ignored;
        // the abandon call itself runs on the worker thread.
        int id = sessionId;
        finishSession();
        if (id >= 0) {
            worker.execute(() ->
                    abandon(context.getPackageManager().getPackageInstaller(), id)
            );
        }
        repository = next;
        // The new generation is captured for the restore task so a later configure can invalidate
        // it in turn.
        int currentGeneration = ++generation;
        release = null;
        readyFile = null;
        state = next == null ? UNSUPPORTED : IDLE;
        error = NO_ERROR;
        total = 0;
        downloaded = 0;
        pendingManual = false;
        pendingCheck = false;
        restoring = false;
        automaticCheckAttempted = false;
        if (next == null) {
            return;
        }
        // Set before queuing, so check and download calls made meanwhile wait for the cached state
        // instead of racing with it.
        restoring = true;
        worker.execute(() -> restore(currentGeneration, next));
    }

    static synchronized int state() {
        return state;
    }

    static synchronized int error() {
        return error;
    }

    static synchronized boolean ready() {
        return readyFile != null;
    }

    /**
     * Field 0 reads the tag, 1 the name, 3 the last failure text, and any other value reads the
     * notes; without a release every field but 3 is empty.
     */
    static synchronized String string(int field) {
        if (field == 3) {
            return problem;
        }
        if (release == null) {
            return "";
        }
        return release.optString(field == 0 ? "tag" : field == 1 ? "name" : "notes", "");
    }

    /**
     * Returns {downloaded, total} in bytes, read without the lock.
     */
    static long[] progress() {
        return new long[] {downloaded, total};
    }

    /**
     * Every call, showing or hiding, bumps the token, so install requests carrying a token from
     * before the call are refused.
     */
    static synchronized void setActive(boolean value) {
        activeScreen = value;
        ++screenToken;
    }

    /**
     * Returns -1 while no update screen is active.
     */
    static synchronized long activeToken() {
        return activeScreen ? screenToken : -1;
    }

    /**
     * On returning to the foreground with the permission now granted, a PERMISSION state goes back
     * to DOWNLOADED so install can be called again.
     */
    static synchronized void resumed(boolean value) {
        foreground = value;
        if (value && state == PERMISSION && canInstall()) {
            state = DOWNLOADED;
        }
    }

    static synchronized void check(boolean manual) {
        if (repository == null) {
            return;
        }
        // The manual flag is OR-ed, so if any of several deferred requests was manual the replayed
        // check is manual.
        if (restoring) {
            pendingCheck = true;
            pendingManual |= manual;
            return;
        }
        // Automatic checks run at most once per configure, whatever their outcome; manual checks
        // skip this limit.
        if (!manual) {
            if (automaticCheckAttempted) {
                return;
            }
            automaticCheckAttempted = true;
        }
        // Returns while a check, download or install is already running.
        if (state == CHECKING || state == DOWNLOADING || state == INSTALLING) {
            return;
        }
        long now = System.currentTimeMillis();
        // The timestamp is stored per repository and before the request, so a failed request still
        // counts for UpdateRelease.shouldCheck next time.
        long previous = preferences.getLong("last_check." + repository, 0);
        if (!UpdateRelease.shouldCheck(now, previous, manual)) {
            return;
        }
        preferences.edit().putLong("last_check." + repository, now).apply();
        state = CHECKING;
        error = NO_ERROR;
        int currentGeneration = generation;
        String currentRepository = repository;
        worker.execute(() -> {
            try {
                JSONObject latest = new JSONObject(readResponse(
                        "https://api.github.com/repos/" + currentRepository + "/releases/latest"
                ));
                JSONObject selected = candidate(latest, currentRepository);
                boolean changed;
                // The release counts as changed when nothing was selected, nothing was known, or
                // any of tag, url, size and digest differs.
                synchronized (UpdateManager.class) {
                    if (currentGeneration != generation) {
                        return;
                    }
                    changed = selected == null || release == null || !(release.optString("tag").equals(selected.optString("tag"))
                            && release.optString("url").equals(selected.optString("url"))
                            && release.optLong("size") == selected.optLong("size")
                            && release.optString("digest").equals(selected.optString("digest")));
                }
                // clearCache removes release.json, the APK and any partial file; saveRelease then
                // writes the new metadata back.
                if (changed) {
                    clearCache();
                }
                if (selected != null) {
                    saveRelease(selected);
                }
                synchronized (UpdateManager.class) {
                    if (currentGeneration != generation) {
                        return;
                    }
                    // NO_ASSET versus UP_TO_DATE: with installed version 10, a latest tag mapping
                    // to 12 that gave no candidate is NO_ASSET, while a tag mapping to 10 is
                    // UP_TO_DATE.
                    if (selected == null) {
                        release = null;
                        readyFile = null;
                        total = 0;
                        downloaded = 0;
                        state = UpdateRelease.versionCode(latest.optString("tag_name")) > installedVersion
                                ? NO_ASSET : UP_TO_DATE;
                    } else {
                        // For an unchanged release the existing readyFile is kept, so an APK
                        // already downloaded stays DOWNLOADED.
                        if (changed) {
                            readyFile = null;
                            downloaded = 0;
                        }
                        release = selected;
                        total = selected.getLong("size");
                        state = readyFile != null ? DOWNLOADED : AVAILABLE;
                    }
                }
            }
            catch (Exception e) {
                // ServiceException marks a 403 or 429 answer; every other failure, including JSON
                // errors, becomes CHECK_ERROR.
                fail(currentGeneration, e instanceof ServiceException ? SERVICE_ERROR : CHECK_ERROR, "Check", e);
            }
        });
    }

    /**
     * Turns the release JSON into the compact record that download, verify and restore read, or
     * returns null when the release is a draft or prerelease, is not newer, or has no acceptable
     * asset.
     */
    private static JSONObject candidate(JSONObject latest, String currentRepository) throws JSONException {
        if (latest.optBoolean("draft") || latest.optBoolean("prerelease")) {
            return null;
        }
        String tag = latest.optString("tag_name");
        long candidateVersion = UpdateRelease.versionCode(tag);
        // A negative version code is only logged here; the next test then rejects it whenever
        // installedVersion is 0 or more.
        if (candidateVersion < 0) {
            Log.i(TAG, "Ignoring an unrecognized release tag");
        }
        if (candidateVersion <= installedVersion) {
            return null;
        }
        JSONArray assets = latest.optJSONArray("assets");
        if (assets == null) {
            return null;
        }
        String[] names = new String[assets.length()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = assets.getJSONObject(i).optString("name");
        }
        // UpdateRelease.assetIndex chooses among the asset names using the device's ABI list; -1
        // means none fits.
        int assetIndex = UpdateRelease.assetIndex(names, Build.SUPPORTED_ABIS);
        if (assetIndex == -1) {
            return null;
        }
        JSONObject asset = assets.getJSONObject(assetIndex);
        String url = asset.optString("browser_download_url");
        long size = asset.optLong("size");
        String digest = asset.optString("digest");
        // The asset is dropped unless UpdateRelease.validAsset accepts its URL, tag, size and
        // digest together.
        if (!UpdateRelease.validAsset(url, currentRepository, tag, size, digest)) {
            return null;
        }
        // A JSON null body becomes empty text; notes longer than 32768 characters are cut to that
        // length and end with a newline and an ellipsis.
        String notes = latest.isNull("body") ? "" : latest.optString("body");
        if (notes.length() > 32768) {
            notes = notes.substring(0, 32768) + "\n\u2026";
        }
        // repo and version are compared again by restore, url by download, and size and digest by
        // apkProblem.
        return new JSONObject()
                .put("repo", currentRepository)
                .put("tag", tag)
                .put("name", latest.isNull("name") ? "" : latest.optString("name"))
                .put("version", candidateVersion)
                .put("notes", notes)
                .put("url", url)
                .put("size", size)
                .put("digest", digest);
    }

    /**
     * Ignored without a release, during restore, or while another check, download or install runs.
     */
    static synchronized void download() {
        if (release == null || restoring
                || state == CHECKING || state == DOWNLOADING || state == INSTALLING) {
            return;
        }
        int currentGeneration = generation;
        final JSONObject current = release;
        // Clears a cancel left over from an earlier download or configure call.
        cancelled = false;
        downloaded = 0;
        total = release.optLong("size");
        state = DOWNLOADING;
        error = NO_ERROR;
        worker.execute(() -> {
            File input = new File(cache(), "download.part");
            HttpURLConnection connection = null;
            try {
                synchronized (UpdateManager.class) {
                    if (currentGeneration != generation || cancelled) {
                        return;
                    }
                }
                // The cache is emptied and release.json rewritten beside the new partial file, so
                // a restart during the download finds download.part and reports DOWNLOAD_ERROR.
                clearCache();
                saveRelease(current);
                synchronized (UpdateManager.class) {
                    if (currentGeneration == generation) {
                        readyFile = null;
                    }
                }
                long expected = current.getLong("size");
                // Needs room for twice the APK plus 8 MiB: a 100 MiB asset requires 208 MiB of
                // usable space.
                if (cache().getUsableSpace() < expected * 2 + 8 * 1024 * 1024) {
                    throw new IOException("Not enough space for update");
                }
                String url = current.getString("url");
                // connect follows redirects; publishing the connection lets cancel and configure
                // disconnect it.
                connection = connect(url);
                activeConnection = connection;
                long started = System.nanoTime();
                try (InputStream source = connection.getInputStream();
                     FileOutputStream destination = new FileOutputStream(input)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    // Cancellation is tested before each read. The 600-second limit covers the
                    // whole transfer but is tested only after a read returns, so a stalled read is
                    // bounded by the 10-second read timeout instead.
                    while (!cancelled && (read = source.read(buffer)) != -1) {
                        if (System.nanoTime() - started > 600_000_000_000L) {
                            throw new IOException("Update download timed out");
                        }
                        // Stops at the first chunk that would exceed the expected size rather than
                        // filling the disk.
                        if (downloaded + read > expected) {
                            throw new IOException("Wrong APK size");
                        }
                        destination.write(buffer, 0, read);
                        downloaded += read;
                    }
                    // Flushed to storage before the length test and rename, so the published APK
                    // is complete on disk.
                    destination.getFD().sync();
                }
                // A cancelled download ends without error; the finally block below moves the state
                // back to AVAILABLE.
                if (cancelled) {
                    return;
                }
                // The cheap length test comes first; verify then checks digest, package, version
                // and signers.
                if (input.length() != expected) {
                    throw new InvalidApkException("size");
                }
                verify(input, current);
                File output = new File(cache(), current.getString("tag") + ".apk");
                // Renaming under the lock means configure cannot switch generation between the
                // last test and publishing readyFile.
                synchronized (UpdateManager.class) {
                    if (currentGeneration != generation || cancelled) {
                        return;
                    }
                    if (!input.renameTo(output)) {
                        throw new IOException("Cannot finish APK");
                    }
                    readyFile = output;
                    state = DOWNLOADED;
                }
            }
            catch (Exception e) {
                // A failure caused by cancellation is not reported as an error.
                if (!cancelled) {
                    fail(currentGeneration, e instanceof InvalidApkException ? INVALID_APK : DOWNLOAD_ERROR, "Download", e);
                }
            }
            finally {
                activeConnection = null;
                if (connection != null) {
                    connection.disconnect();
                }
                // The partial file is removed on every exit path; after a successful rename it no
                // longer exists.
                if (input.exists() && !input.delete()) {
                    Log.w(TAG, "Cannot remove incomplete APK");
                }
                // Only a cancellation within the same generation resets to AVAILABLE; after
                // configure the new state is left alone.
                synchronized (UpdateManager.class) {
                    if (cancelled && currentGeneration == generation) {
                        state = AVAILABLE;
                        error = NO_ERROR;
                        downloaded = 0;
                    }
                }
            }
        });
    }

    /**
     * Only affects a running download; the worker's finally block sets AVAILABLE once the loop
     * stops.
     */
    static synchronized void cancel() {
        if (state != DOWNLOADING) {
            return;
        }
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Resets to AVAILABLE at once; the file removal runs later on the worker thread.
     */
    static synchronized void deleteDownload() {
        if (state == CHECKING || state == DOWNLOADING || state == INSTALLING || release == null) {
            return;
        }
        readyFile = null;
        downloaded = 0;
        state = AVAILABLE;
        error = NO_ERROR;
        JSONObject current = release;
        // release.json is written back after clearing, so only the APK goes and the release
        // survives a restart.
        worker.execute(() -> {
            try {
                clearCache();
                saveRelease(current);
            }
            catch (IOException e) {
                Log.w(TAG, "Cannot remove download", e);
            }
        });
    }

    /**
     * ERROR is accepted alongside DOWNLOADED and PERMISSION so an install can be retried, but only
     * from the active foreground screen whose token matches.
     */
    static synchronized void install(Activity activity, long token) {
        if (!activeScreen || token != screenToken || !foreground || readyFile == null
                || state != DOWNLOADED && state != PERMISSION && state != ERROR) {
            return;
        }
        // Without the permission the state becomes PERMISSION and system settings open; resumed
        // later brings it back to DOWNLOADED.
        if (!canInstall()) {
            state = PERMISSION;
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
            }
            catch (RuntimeException e) {
                fail(generation, INSTALL_ERROR, "Permission", e);
            }
            return;
        }
        // File, release and generation are captured under the lock so the worker uses the values
        // the call was accepted with.
        File file = readyFile;
        JSONObject currentRelease = release;
        int currentGeneration = generation;
        state = INSTALLING;
        error = NO_ERROR;
        worker.execute(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int id = -1;
            boolean committed = false;
            try {
                // The file is verified again just before streaming, so what the session receives
                // is checked at install time and not only after download.
                verify(file, currentRelease);
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                params.setSize(file.length());
                // On Android 12 and later the session always asks the user to confirm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        session.fsync(output);
                    }
                    // The session is committed only while the same update screen is still in front
                    synchronized (UpdateManager.class) {
                        if (activeScreen && token == screenToken && foreground && currentGeneration == generation) {
                            // sessionId is set before commit so installResult can match the
                            // result; the session id also serves as the PendingIntent request
                            // code.
                            sessionId = id;
                            sessionScreenToken = token;
                            Intent result = new Intent(INSTALL_ACTION).setPackage(context.getPackageName());
                            // FLAG_MUTABLE on Android 12 and later lets the installer add its
                            // status extras to the broadcast.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT;
                            sessionResult = PendingIntent.getBroadcast(context, id, result, flags);
                            session.commit(sessionResult.getIntentSender());
                            committed = true;
                        }
                        else if (currentGeneration == generation) {
                            state = DOWNLOADED;
                        }
                    }
                }
            }
            catch (Exception e) {
                // An APK that fails verification is forgotten and deleted so install cannot be
                // called on it again.
                if (e instanceof InvalidApkException) {
                    synchronized (UpdateManager.class) {
                        readyFile = null;
                    }
                    if (!file.delete()) {
                        Log.w(TAG, "Cannot remove invalid APK");
                    }
                }
                fail(currentGeneration, e instanceof InvalidApkException ? INVALID_APK : INSTALL_ERROR, "Install", e);
            }
            finally {
                // Any session created but not committed is abandoned; sessionId is cleared only if
                // it still names this session, as it does when commit itself threw.
                if (!committed && id != -1) {
                    abandon(installer, id);
                    synchronized (UpdateManager.class) {
                        if (sessionId == id) {
                            finishSession();
                        }
                    }
                }
            }
        });
    }

    /**
     * Ignores broadcasts with another action or for a session other than the current one,
     * including any arriving after finishSession.
     */
    static synchronized void installResult(Activity activity, Intent result) {
        if (sessionId < 0 || !INSTALL_ACTION.equals(result.getAction())
                || result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
            return;
        }
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs confirmation: its prompt is shown only if the screen that started
        // the install is still active and in front, otherwise the session is dropped and the APK
        // stays DOWNLOADED.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (!activeScreen || sessionScreenToken != screenToken || !foreground || prompt == null) {
                abandon(context.getPackageManager().getPackageInstaller(), sessionId);
                finishSession();
                state = DOWNLOADED;
                return;
            }
            try {
                activity.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (RuntimeException e) {
                abandon(context.getPackageManager().getPackageInstaller(), sessionId);
                finishSession();
                fail(generation, INSTALL_ERROR, "Confirmation", e);
            }
        }
        else if (status == PackageInstaller.STATUS_SUCCESS) {
            finishSession();
            state = UP_TO_DATE;
            readyFile = null;
            release = null;
            worker.execute(UpdateManager::clearCache);
        }
        else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            finishSession();
            state = DOWNLOADED;
            error = NO_ERROR;
        }
        else {
            finishSession();
            Log.w(TAG, "Installer status " + status + ": "
                    + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            state = ERROR;
            error = INSTALL_ERROR;
            problem = "installer status " + status;
        }
    }

    /**
     * Callers hold the class lock. Cancelling the PendingIntent and setting sessionId to -1 make
     * installResult ignore further results for the old session.
     */
    private static void finishSession() {
        if (sessionResult != null) {
            sessionResult.cancel();
        }
        sessionResult = null;
        sessionId = -1;
    }

    /**
     * Before Android 8 no per-app permission applies; from then on the app must be allowed to
     * request package installs.
     */
    private static boolean canInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Abandon failures are only logged so cleanup paths keep going.
     */
    private static void abandon(PackageInstaller installer, int id) {
        try {
            installer.abandonSession(id);
        }
        catch (RuntimeException e) {
            Log.w(TAG, "Cannot abandon session", e);
        }
    }

    /**
     * Uses the long version code on Android 9 and later and the legacy int field before.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns each signer's encoded bytes for UpdateRelease.sameSigners, or null when the package
     * info carries no signer data; signingInfo is preferred when present.
     */
    private static byte[][] signers(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null) {
            return null;
        }
        byte[][] encoded = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; ++i) {
            encoded[i] = signatures[i].toByteArray();
        }
        return encoded;
    }

    /**
     * Loads the installed package with signer data and throws InvalidApkException carrying the
     * first reason apkProblem reports.
     */
    private static void verify(File apk, JSONObject metadata)
            throws PackageManager.NameNotFoundException, IOException {
        PackageManager packageManager = context.getPackageManager();
        int installedFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), installedFlags);
        String reason = apkProblem(packageManager, context.getPackageName(), installed, apk, metadata);
        if (reason != null) {
            Log.w(TAG, "Update APK rejected: " + reason + " (Android " + Build.VERSION.SDK_INT + ")");
            throw new InvalidApkException(reason);
        }
    }

    /**
     * Turns a rejected APK into false; other exceptions still propagate, and restore's catch then
     * clears the cache.
     */
    private static boolean passes(File apk, JSONObject metadata)
            throws PackageManager.NameNotFoundException, IOException {
        try {
            verify(apk, metadata);
            return true;
        }
        catch (InvalidApkException e) {
            return false;
        }
    }

    /**
     * Runs the checks cheapest first and returns the first failure's description, or null when the
     * APK matches the metadata and can replace the installed package. It takes everything as
     * parameters, so it does not read the context field itself.
     */
    static String apkProblem(PackageManager packageManager, String installedPackage,
                             PackageInfo installed, File apk, JSONObject metadata) throws IOException {
        long expectedSize = metadata.optLong("size");
        // The size must lie in 1..UpdateRelease.MAX_SIZE and equal the file length, before the
        // digest is computed over the file.
        if (expectedSize <= 0 || expectedSize > UpdateRelease.MAX_SIZE || apk.length() != expectedSize) {
            return "size " + apk.length() + " of " + expectedSize;
        }
        if (!UpdateRelease.matchesDigest(apk, metadata.optString("digest"))) {
            return "digest";
        }
        // Both kinds of signer data are requested on Android 9 and later so signers can fall back
        // to signatures when signingInfo is absent.
        int archiveFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), archiveFlags);
        if (candidate == null) {
            return "not parsed";
        }
        if (!installedPackage.equals(candidate.packageName)) {
            return "package " + candidate.packageName;
        }
        // For this one package name, an APK with no application info or with the debuggable flag
        // is rejected.
        if ("example.fallout2ce".equals(installedPackage)
                && (candidate.applicationInfo == null
                || (candidate.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            return "debuggable";
        }
        // The tag must be the version name with a leading "v": version name "1.4" needs tag
        // "v1.4".
        if (!("v" + candidate.versionName).equals(metadata.optString("tag"))) {
            return "version name " + candidate.versionName;
        }
        // The version code must equal the one recorded from the tag and be strictly greater than
        // the installed one.
        if (code(candidate) != metadata.optLong("version") || code(candidate) <= code(installed)) {
            return "version code " + code(candidate) + " over " + code(installed);
        }
        byte[][] oldSigners = signers(installed);
        byte[][] newSigners = signers(candidate);
        return UpdateRelease.sameSigners(oldSigners, newSigners) ? null : "signers "
                + (oldSigners == null ? "none" : oldSigners.length) + " installed, "
                + (newSigners == null ? "none" : newSigners.length) + " in the APK";
    }

    /**
     * All update files live in an "update" subdirectory of the app cache directory.
     */
    private static File cache() {
        return new File(context.getCacheDir(), "update");
    }

    /**
     * Deletes only regular files directly in that directory; a missing directory is a no-op.
     */
    private static void clearCache() {
        File[] files = cache().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                Log.w(TAG, "Cannot remove cached update file");
            }
        }
    }

    /**
     * Writes to release.tmp, syncs, then renames over release.json, so an interrupted write leaves
     * the temporary file rather than a truncated release.json.
     */
    private static void saveRelease(JSONObject item) throws IOException {
        File directory = cache();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create update cache");
        }
        File temporary = new File(directory, "release.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(item.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(new File(directory, "release.json"))) {
            throw new IOException("Cannot keep release metadata");
        }
    }

    /**
     * Runs on the worker thread after configure and rebuilds release, readyFile and state from the
     * cache, then replays any check deferred meanwhile.
     */
    private static void restore(int currentGeneration, String currentRepository) {
        JSONObject restoredRelease = null;
        File restoredApk = null;
        boolean restoredPartial = false;
        try {
            synchronized (UpdateManager.class) {
                if (currentGeneration != generation) {
                    return;
                }
            }
            // Installer sessions left over from an earlier run are dropped
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // Every session this app still owns is abandoned, not only ones started by this
            // manager.
            for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
                abandon(installer, session.getSessionId());
            }
            File cached = new File(cache(), "release.json");
            if (cached.isFile()) {
                JSONObject saved;
                try (InputStream input = new FileInputStream(cached)) {
                    saved = new JSONObject(readLimited(input));
                }
                // The cached record is kept only if it belongs to this repository, its tag still
                // maps to its stored version, that version is newer than the installed one, and
                // its asset is still valid; otherwise the cache is cleared.
                if (currentRepository.equals(saved.optString("repo"))
                        && UpdateRelease.versionCode(saved.optString("tag")) == saved.optLong("version")
                        && saved.optLong("version") > installedVersion
                        && UpdateRelease.validAsset(saved.optString("url"), currentRepository,
                        saved.optString("tag"), saved.optLong("size"), saved.optString("digest"))) {
                    restoredApk = new File(cache(), saved.getString("tag") + ".apk");
                    // A cached APK that is missing or fails verification is deleted, but its
                    // release is still restored as AVAILABLE.
                    if (!restoredApk.isFile() || !passes(restoredApk, saved)) {
                        if (restoredApk.exists() && !restoredApk.delete()) {
                            Log.w(TAG, "Cannot remove invalid cached APK");
                        }
                        restoredApk = null;
                    }
                    // A leftover partial file means a download was interrupted; it is removed and
                    // the state becomes ERROR with DOWNLOAD_ERROR.
                    File partial = new File(cache(), "download.part");
                    restoredPartial = partial.exists();
                    if (restoredPartial && !partial.delete()) {
                        Log.w(TAG, "Cannot remove interrupted download");
                    }
                    restoredRelease = saved;
                }
                else {
                    clearCache();
                }
            }
            else {
                clearCache();
            }
        }
        catch (Exception e) {
            clearCache();
            Log.w(TAG, "Cannot restore update", e);
            restoredApk = null;
        }
        synchronized (UpdateManager.class) {
            if (currentGeneration != generation) {
                return;
            }
            release = restoredRelease;
            readyFile = restoredApk;
            total = restoredRelease == null ? 0 : restoredRelease.optLong("size");
            downloaded = restoredApk != null ? restoredApk.length() : 0;
            // Order of outcomes: a verified APK gives DOWNLOADED, no release gives IDLE, an
            // interrupted download gives ERROR, and otherwise AVAILABLE.
            state = restoredApk != null ? DOWNLOADED
                    : restoredRelease == null ? IDLE : restoredPartial ? ERROR : AVAILABLE;
            error = restoredPartial ? DOWNLOAD_ERROR : NO_ERROR;
            restoring = false;
            // The deferred check runs while still holding the lock, which check can take again
            // because Java monitors are reentrant.
            if (pendingCheck) {
                boolean manual = pendingManual;
                pendingCheck = false;
                pendingManual = false;
                check(manual);
            }
        }
    }

    private static boolean trustedUrl(String value) {
        return UpdateRelease.trustedUrl(value);
    }

    /**
     * Makes at most six requests, so up to five redirects are followed, and each URL including
     * every redirect target must pass trustedUrl.
     */
    private static HttpURLConnection connect(String value) throws IOException {
        String url = value;
        for (int i = 0; i <= 5; ++i) {
            if (!trustedUrl(url)) {
                throw new IOException("Untrusted update URL");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are followed by hand so each target is checked before any request is sent
            // to it.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "fallout2-ce-mobile/" + appVersion);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            int code;
            try {
                code = connection.getResponseCode();
            }
            catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            // The Location header is read before disconnecting, since the connection is closed on
            // every non-200 path.
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                if (redirect == null) {
                    throw new IOException("HTTP " + code);
                }
                // A relative Location is resolved against the URL that returned it.
                url = new URL(new URL(url), redirect).toExternalForm();
                continue;
            }
            // 403 and 429 become ServiceException so check can report SERVICE_ERROR; other
            // statuses are plain IOExceptions.
            if (code == HttpURLConnection.HTTP_FORBIDDEN || code == 429) {
                throw new ServiceException();
            }
            throw new IOException("HTTP " + code);
        }
        throw new IOException("Too many update redirects");
    }

    /**
     * The connection is disconnected even when reading fails.
     */
    private static String readResponse(String value) throws IOException {
        HttpURLConnection connection = connect(value);
        try (InputStream input = connection.getInputStream()) {
            return readLimited(input);
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Reads at most 1 MiB within about 30 seconds and decodes it as UTF-8; the time limit is
     * tested only after each read returns, so a blocked read is bounded by the read timeout.
     */
    private static String readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        long started = System.nanoTime();
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (System.nanoTime() - started > 30_000_000_000L) {
                throw new IOException("Release metadata timed out");
            }
            total += read;
            if (total > 1024 * 1024) {
                throw new IOException("Release metadata too large");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Always logs, but changes state only if the failing task belongs to the current generation.
     */
    private static synchronized void fail(int currentGeneration, int code, String where, Exception e) {
        Log.w(TAG, where + " failed", e);
        if (currentGeneration == generation) {
            state = ERROR;
            error = code;
            // For example, a download rejected for size gives "download InvalidApkException:
            // size", while a check that timed out gives "check IOException".
            problem = where.toLowerCase(Locale.ROOT) + " " + e.getClass().getSimpleName()
                    + (e instanceof InvalidApkException && e.getMessage() != null
                    ? ": " + e.getMessage() : "");
        }
    }

    /**
     * Marks an HTTP 403 or 429 answer so check can report SERVICE_ERROR.
     */
    private static final class ServiceException extends IOException {
    }

    /**
     * Signals an APK that failed size or verify checks; its message is the reason shown in
     * problem.
     */
    private static final class InvalidApkException extends IOException {
        InvalidApkException(String message) {
            super(message);
        }
    }
}
