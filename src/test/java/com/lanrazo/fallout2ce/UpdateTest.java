/*
 * Exercises the app's self-update under Robolectric. Each test serves one APK as a repository's
 * latest release over ReleasesServer, then starts MainActivity so that its automatic check runs.
 * It then polls UpdateManager's state until it leaves the passing states, and asserts the outcome.
 * The update keeps its state in static fields, so setUp clears them and gives the installed
 * package the release's signer before any activity starts. The ApkShadows let Android read the
 * real signers from the release APK file.
 */
package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The self-update, driven as the engine's update menu drives it, against the releases stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkShadows.MappedData.class, ApkShadows.Signers.class})
public class UpdateTest {
    /** A newer release of this app (1.3.0-mobile.13), signed; the build makes it. */
    private static final File RELEASE = new File("target/release/app.apk");
    // The server answers only this repository's latest-release and download paths, so a check that
    // reaches it and gets AVAILABLE shows the app asked for this same repository.
    private static final String REPOSITORY = "imbaner/fallout2ce";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // A fresh application per test under Robolectric; the cleared statics are what make
    // UpdateManager bind to it again.
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test has an application of its own, so the update starts over with it.
        ReflectionHelpers.setStaticField(UpdateManager.class, "context", null);
        // Cleared along with the context, so that nothing from a previous test's check carries
        // over.
        ReflectionHelpers.setStaticField(UpdateManager.class, "repository", null);
        Host.game(Games.current(context).folder, "english");
        // The installed app has the release's signer.
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), 0);
        // Both flags are asked for so that signingInfo and the older signatures array are both
        // filled from the archive.
        PackageInfo release = manager.getPackageArchiveInfo(RELEASE.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        installed.signingInfo = release.signingInfo;
        installed.signatures = release.signatures;
        // Re-registering the package with the shadow package manager makes later lookups of the
        // installed app return the copied signers.
        shadowOf(manager).installPackage(installed);
    }

    // The release, served under a name for one ABI.
    private File asset(String abi) throws Exception {
        // The asset name carries the ABI, so asset("x86") gives app-x86.apk, which the check finds
        // no match for on this device.
        File asset = new File(temp.getRoot(), "app-" + abi + ".apk");
        Files.copy(RELEASE.toPath(), asset.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return asset;
    }

    // The start makes the automatic check; its result.
    private int started() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any state other than IDLE and CHECKING is the check's result, such as AVAILABLE,
        // UP_TO_DATE or NO_ASSET.
        Host.await(() -> UpdateManager.state() != UpdateManager.IDLE
                && UpdateManager.state() != UpdateManager.CHECKING);
        return UpdateManager.state();
    }

    private void download() throws InterruptedException {
        UpdateManager.download();
        // Returns on any end of the download, whether it is DOWNLOADED or a failure that sets
        // error().
        Host.await(() -> UpdateManager.state() != UpdateManager.DOWNLOADING);
    }

    @Test
    public void newerReleaseDownloadsAndInstalls() throws Exception {
        // The first supported ABI is the primary one of the emulated device, so this asset is the
        // one that matches.
        try (ReleasesServer server = new ReleasesServer(REPOSITORY, asset(Build.SUPPORTED_ABIS[0]), null)) {
            assertEquals(UpdateManager.AVAILABLE, started());
            // The tag is "v" plus the version name that the server read from the APK.
            assertEquals("v1.3.0-mobile.13", UpdateManager.string(0));
            download();
            assertEquals(UpdateManager.DOWNLOADED, UpdateManager.state());
            // The byte count equals the release file's length, so the whole APK arrived.
            assertEquals(RELEASE.length(), UpdateManager.progress()[0]);
        }
        // The server is closed by now, and the install works from the downloaded file alone.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateManager.install(main, UpdateManager.activeToken());
        // The session that the update committed.
        Host.await(() -> (int) ReflectionHelpers.getStaticField(UpdateManager.class, "sessionId") >= 0);
        int session = ReflectionHelpers.getStaticField(UpdateManager.class, "sessionId");
        assertEquals(UpdateManager.INSTALLING, UpdateManager.state());
        // The installer's result, as it comes to the app.
        context.sendBroadcast(new Intent(UpdateManager.INSTALL_ACTION).setPackage(context.getPackageName())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The broadcast is delivered through the main looper, so the state changes only later.
        Host.await(() -> UpdateManager.state() != UpdateManager.INSTALLING);
        // A success status for the committed session returns the update to UP_TO_DATE.
        assertEquals(UpdateManager.UP_TO_DATE, UpdateManager.state());
    }

    @Test
    public void wrongDigestIsRefused() throws Exception {
        // The given digest replaces the APK's own SHA-256 in the release entry, so it cannot match
        // the downloaded bytes.
        try (ReleasesServer server = new ReleasesServer(REPOSITORY, asset(Build.SUPPORTED_ABIS[0]), "sha256:" + "0".repeat(64))) {
            assertEquals(UpdateManager.AVAILABLE, started());
            download();
        }
        assertEquals(UpdateManager.INVALID_APK, UpdateManager.error());
        assertTrue(UpdateManager.string(3).endsWith("digest"));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // The app's own package, of the installed version.
        File same = new File(temp.getRoot(), "app-armeabi-v7a.apk");
        // The server tags this APK with its own version name, which equals the installed app's, so
        // no update is offered.
        Files.copy(new File("target/app.ap_").toPath(), same.toPath());
        try (ReleasesServer server = new ReleasesServer(REPOSITORY, same, null)) {
            assertEquals(UpdateManager.UP_TO_DATE, started());
        }
    }

    @Test
    public void newerReleaseWithoutAnAssetForTheDevice() throws Exception {
        // Only an x86 asset is published, which does not match the device's ABI.
        try (ReleasesServer server = new ReleasesServer(REPOSITORY, asset("x86"), null)) {
            assertEquals(UpdateManager.NO_ASSET, started());
        }
    }
}
