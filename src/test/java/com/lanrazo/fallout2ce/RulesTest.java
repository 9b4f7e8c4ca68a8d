/*
 * Tests the plain rules behind the app's jobs with JUnit and temporary folders, without
 * Robolectric. They cover config parsing, case-insensitive detection of installed games and saves,
 * finding game folders in an archive listing, moving an old single install into the first
 * registered game, unique names in the registry, and the update checks. The update checks cover
 * the repository choice, check timing, version codes, picking an asset by ABI, asset and URL
 * checks, digests and signer sets.
 */
package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: game files, the registry, and the update's choices. */
public class RulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void configValuesAreFoundWithoutCaseAndMissingOnesAreNull() {
        // Uses CRLF lines, a `;` comment, section names in two cases, and spaces around both key
        // and value.
        String config = "; comment\r\n[Sound]\r\nlanguage=none\r\n[SYSTEM]\r\n Language = german \r\n;font=1\r\n";
        // The section and key match without regard to case, and the spaces around " german " are
        // trimmed.
        assertEquals("german", GameSaves.configValue(config, "system", "language"));
        // A line starting with `;` is a comment, so font is not found even though its text is
        // there.
        assertNull(GameSaves.configValue(config, "touch", "font"));
        assertNull(GameSaves.configValue(config, "system", "font"));
        // The key "LANGUAGE" matches "language" inside [Sound].
        assertEquals("none", GameSaves.configValue(config, "sound", "LANGUAGE"));
    }

    @Test
    public void installedGamesAndSavesAreFoundWithoutCase() throws Exception {
        File game = temp.newFolder("game");
        assertFalse(GameImport.isInstalled(game));
        // The master file alone is not enough to count as installed.
        Host.write(new File(game, "Master.Dat"), "");
        assertFalse(GameImport.isInstalled(game));
        // A directory named CRITTER.DAT does not count as the data file.
        new File(game, "CRITTER.DAT").mkdir();
        assertFalse(GameImport.isInstalled(game));
        Host.write(new File(game, "DATA/SAVEGAME/SLOT02/save.dat"), "");
        Host.write(new File(game, "DATA/SAVEGAME/SLOT01/SAVE.DAT"), "");
        new File(game, "DATA/SAVEGAME/SLOT03").mkdirs();
        Host.write(new File(game, "DATA/SAVEGAME/SAVE.DAT"), "");
        // Only slot folders holding a save file in any case count, in sorted order. SLOT03 is
        // empty, and the SAVE.DAT lying directly in SAVEGAME is not in a slot.
        assertEquals(Arrays.asList("SLOT01", "SLOT02"), names(GameSaves.installedSaves(game)));
        // With no config present, the lower-case name is returned.
        assertEquals(new File(game, "fallout2.cfg"), GameFiles.configFile(game));
        Host.write(new File(game, "FALLOUT2.CFG"), "");
        // An existing config is returned with its name as found, here in upper case.
        assertEquals(new File(game, "FALLOUT2.CFG"), GameFiles.configFile(game));
    }

    private static List<String> names(List<File> files) {
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void gameFoldersAreTheOnesHoldingBothDataFiles() {
        // Both files at the archive root give the empty prefix "".
        assertEquals(Collections.singletonList(""), GameImport.gameFolders(Arrays.asList("MASTER.DAT", "Critter.dat")));
        // "a/" holds only the master file and "c/" only critter, so "a/b/" is the only folder with
        // both.
        assertEquals(Collections.singletonList("a/b/"), GameImport.gameFolders(Arrays.asList(
                "a/master.dat", "a/b/master.dat", "a/b/critter.dat", "c/critter.dat")));
        assertEquals(2, GameImport.gameFolders(Arrays.asList("x/master.dat", "x/critter.dat",
                "y/master.dat", "y/critter.dat")).size());
    }

    @Test
    public void oldSingleGameMovesIntoTheFirstGameOnTheFirstStart() throws Exception {
        File root = temp.newFolder("root");
        File data = temp.newFolder("data");
        Host.game(root, "english", "SLOT01");
        Host.write(new File(root, "problem.txt"), "the app's own");
        Host.write(new File(data, "saves.txt"), "records");
        // Builds the first game from the old layout, with root holding the game and data holding
        // its records.
        Games.Game game = Games.current(root, data);
        assertEquals("1", game.id);
        assertTrue(GameImport.isInstalled(game.folder));
        assertEquals(1, GameSaves.installedSaves(game.folder).size());
        // problem.txt stays in root while the game files move.
        assertTrue(new File(root, "problem.txt").isFile());
        // The records in data follow the game into its own data folder.
        assertTrue(new File(game.data, "saves.txt").isFile());
        assertFalse(GameImport.isInstalled(root));
    }

    @Test
    public void uniqueNamesIgnoreCaseAndTheGameItself() {
        Properties registry = new Properties();
        registry.setProperty("games", "1,2,3");
        registry.setProperty("game.1.name", "Den");
        registry.setProperty("game.2.name", "den (2)");
        // "DEN" clashes with both "Den" and "den (2)" when case is ignored, so it gets " (3)".
        assertEquals("DEN (3)", Games.uniqueName(registry, "3", "DEN"));
        // A game keeping its own name is not counted as a clash.
        assertEquals("Den", Games.uniqueName(registry, "1", "Den"));
    }

    @Test
    public void releaseRules() throws Exception {
        // A release build of this package id with an empty override uses its own repository.
        assertEquals("imbaner/fallout2ce", UpdateRelease.repository("io.github.imbaner.fallout2ce", "release", false, ""));
        // The override is trimmed and then used instead.
        assertEquals("me/fork", UpdateRelease.repository("io.github.imbaner.fallout2ce", "release", false, " me/fork "));
        // A debug build, a true flag, a different package id, or an override that is not of the
        // owner/name form each give null.
        assertNull(UpdateRelease.repository("io.github.imbaner.fallout2ce", "debug", false, ""));
        assertNull(UpdateRelease.repository("io.github.imbaner.fallout2ce", "release", true, ""));
        assertNull(UpdateRelease.repository("com.example.app", "release", false, ""));
        assertNull(UpdateRelease.repository("io.github.imbaner.fallout2ce", "release", false, "not a repository"));

        // Times are in milliseconds, with the check interval as the unit.
        long day = UpdateRelease.CHECK_INTERVAL_MS;
        // At time "day", a last check at 0 is a full interval ago.
        assertTrue(UpdateRelease.shouldCheck(day, 0, false));
        // One millisecond short of an interval, and not forced, means no check.
        assertFalse(UpdateRelease.shouldCheck(2 * day - 1, day, false));
        assertTrue(UpdateRelease.shouldCheck(2 * day - 1, day, true));
        // A last check later than now, as after a clock change, still leads to a check.
        assertTrue(UpdateRelease.shouldCheck(day, 2 * day, false));

        // Major 1, minor 3, patch 0 and build 12 become 1·1000000 + 3·10000 + 0·100 + 12 =
        // 1030012. Likewise 12.1.2 build 3 gives 12010203.
        assertEquals(1030012, UpdateRelease.versionCode("v1.3.0-mobile.12"));
        assertEquals(12010203, UpdateRelease.versionCode("v12.1.2-mobile.3"));
        // Both the leading "v" and the "-mobile." build are required, and a minor of 300 does not
        // fit its two digits.
        assertEquals(-1, UpdateRelease.versionCode("1.3.0-mobile.12"));
        assertEquals(-1, UpdateRelease.versionCode("v1.3.0"));
        assertEquals(-1, UpdateRelease.versionCode("v1.300.0-mobile.1"));

        String[] names = {"notes.txt", "app-x86_64.apk", "app-arm64-v8a.apk", "app.apk"};
        // The first ABI in the list that has an asset wins, here arm64 at index 2.
        assertEquals(2, UpdateRelease.assetIndex(names, new String[] {"arm64-v8a", "armeabi-v7a"}));
        assertEquals(1, UpdateRelease.assetIndex(names, new String[] {"x86", "x86_64"}));
        // With no ABI match, the plain "app.apk" at index 3 is used, and without one the result is
        // -1.
        assertEquals(3, UpdateRelease.assetIndex(names, new String[] {"armeabi-v7a"}));
        assertEquals(-1, UpdateRelease.assetIndex(new String[] {"app-x86.apk"}, new String[] {"armeabi-v7a"}));

        String url = "https://github.com/o/r/releases/download/v1.3.0-mobile.13/app.apk";
        String digest = "sha256:" + "ab".repeat(32);
        // The URL must name the same repository and tag, the size must be positive, and the digest
        // must be sha256.
        assertTrue(UpdateRelease.validAsset(url, "o/r", "v1.3.0-mobile.13", 10, digest));
        assertFalse(UpdateRelease.validAsset(url, "o/other", "v1.3.0-mobile.13", 10, digest));
        assertFalse(UpdateRelease.validAsset(url, "o/r", "v1.3.0-mobile.14", 10, digest));
        assertFalse(UpdateRelease.validAsset(url, "o/r", "v1.3.0-mobile.13", 0, digest));
        assertFalse(UpdateRelease.validAsset(url, "o/r", "v1.3.0-mobile.13", 10, "sha1:ab"));

        // Only https counts. A look-alike host ending in another domain, an explicit port, or user
        // info in the URL are each refused.
        assertTrue(UpdateRelease.trustedUrl("https://objects.githubusercontent.com/x"));
        assertFalse(UpdateRelease.trustedUrl("http://github.com/x"));
        assertFalse(UpdateRelease.trustedUrl("https://github.com.example.org/x"));
        assertFalse(UpdateRelease.trustedUrl("https://github.com:8443/x"));
        assertFalse(UpdateRelease.trustedUrl("https://user@github.com/x"));

        File file = Host.write(temp.newFile(), "abc");
        // The two digests differ only in their last hex digit, and only the first one matches
        // "abc".
        assertTrue(UpdateRelease.matchesDigest(file,
                "sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"));
        assertFalse(UpdateRelease.matchesDigest(file,
                "sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ae"));

        byte[] a = {1};
        byte[] b = {2};
        // Order does not matter, but both sets must be non-empty and equal in size, and null never
        // matches.
        assertTrue(UpdateRelease.sameSigners(new byte[][] {a, b}, new byte[][] {b, a}));
        assertFalse(UpdateRelease.sameSigners(new byte[][] {a}, new byte[][] {a, b}));
        assertFalse(UpdateRelease.sameSigners(new byte[0][], new byte[0][]));
        assertFalse(UpdateRelease.sameSigners(null, new byte[][] {a}));
    }
}
