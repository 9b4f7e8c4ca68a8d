/*
 * Checks the import screen in each mode: a first import from a folder, an archive added from the
 * list, a replacement of an installed game, and a saves export. Each path reaches the screen the
 * way the app does, either through the activity that starts it or through an intent with a "game"
 * id and a "mode". The system's picker is answered with a path through `Pickers.answer`, and the
 * test waits on the main looper until the screen finishes or hides its progress. A final test
 * feeds the screen one bad source after another and checks that the right message shows each time.
 */
package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Imports, replaces and saves export, with the system's pickers answered by their stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * A fresh folder for each test, holding sources, archives and export targets.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered before each test, ahead of any picker answer.
        StorageProvider.register();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Chooses the kind of source on the import screen and answers the picker with the path.
    private static void choose(ImportActivity screen, boolean archive, String path) throws Exception {
        // The secondary button picks an archive; the primary button picks a folder.
        screen.findViewById(archive ? R.id.import_secondary : R.id.import_primary).performClick();
        // A null path is how the tests answer a cancelled pick.
        assertTrue(Pickers.answer(screen, path));
        // Success finishes the screen, while an error leaves it open with the progress hidden, so
        // the wait covers both outcomes.
        Host.await(() -> screen.isFinishing() || screen.findViewById(R.id.import_progress).getVisibility() != View.VISIBLE);
    }

    private static File zip(File zip, File folder) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Files.walk also yields folders; only files become entries.
            for (File file : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile)
                    .filter(File::isFile).toArray(File[]::new)) {
                // Every entry goes under "game/", so in the archive the game sits one folder deep.
                out.putNextEntry(new ZipEntry("game/" + folder.toPath().relativize(file.toPath())));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void firstImportFromAFolderStartsTheGame() throws Exception {
        File downloads = temp.newFolder("downloads");
        Host.game(new File(downloads, "Fallout 2"), "english", "SLOT01");
        Host.write(new File(downloads, "readme.txt"), "other files");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing installed, the start screen hands over to import.
        ImportActivity screen = Host.next(main, ImportActivity.class).get();
        // The game is found one folder down in "Fallout 2"; the readme beside it does not make a
        // second candidate.
        choose(screen, false, downloads.getPath());
        assertTrue(screen.isFinishing());
        Games.Game game = Games.current(context);
        assertTrue(GameImport.isInstalled(game.folder));
        assertEquals(1, GameSaves.installedSaves(game.folder).size());
        // The new game takes the name of the folder it was found in.
        assertEquals("Fallout 2", Games.list(context).get(0).name);
        assertFalse(Host.next(screen, MainActivity.class).get().isFinishing());
    }

    @Test
    public void archiveAddedFromTheListShowsThere() throws Exception {
        // An installed current game gives the list its one row to wait for.
        Host.game(Games.current(context).folder, "english");
        File zip = zip(new File(temp.getRoot(), "Restoration.zip"), Host.game(temp.newFolder("src"), "german"));
        GamesActivity list = Robolectric.buildActivity(GamesActivity.class).setup().get();
        Host.await(() -> ((android.view.ViewGroup) list.findViewById(R.id.games_list)).getChildCount() == 1);
        list.findViewById(R.id.games_add).performClick();
        android.view.ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        // The add dialog's second button leads to the import screen.
        buttons.getChildAt(1).performClick();
        ImportActivity screen = Host.next(list, ImportActivity.class).get();
        assertTrue(Pickers.answer(screen, zip.getPath()));
        Host.await(screen::isFinishing);
        List<String> names = new ArrayList<>();
        for (Games.Info info : Games.list(context)) {
            names.add(info.name);
        }
        // The name comes from the archive's file name, not from the "game" folder inside it.
        assertTrue(names.toString(), names.contains("Restoration"));
        assertEquals(2, names.size());
    }

    @Test
    public void replaceSwapsTheFilesAndKeepsTheInstalledSaves() throws Exception {
        Games.Game game = Games.current(context);
        Host.game(game.folder, "english", "SLOT01");
        Host.write(new File(game.folder, "old.txt"), "old");
        File source = Host.game(temp.newFolder("new"), "french", "SLOT01", "SLOT02");
        Host.write(new File(source, "new.txt"), "new");
        // A "game" extra makes the import replace that game's files.
        Intent intent = new Intent(context, ImportActivity.class).putExtra("game", game.id);
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        choose(screen, false, source.getPath());
        assertTrue(screen.isFinishing());
        assertTrue(new File(game.folder, "new.txt").isFile());
        // old.txt is gone, so the whole folder was swapped and not merged.
        assertFalse(new File(game.folder, "old.txt").exists());
        // Only the installed SLOT01 remains, so the source's SLOT02 was not brought in.
        assertEquals(1, GameSaves.installedSaves(game.folder).size());
        assertEquals("save SLOT01", GameFiles.readText(new File(game.folder, "data/savegame/SLOT01/SAVE.DAT")));
    }

    @Test
    public void savesExportWritesTheInstalledSaves() throws Exception {
        Games.Game game = Games.current(context);
        Host.game(game.folder, "english", "SLOT01", "SLOT02");
        Intent intent = new Intent(context, ImportActivity.class).putExtra("game", game.id)
                .putExtra("mode", "saves_export");
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        File folder = temp.newFolder("exports");
        // The answer here is the folder the export is written into.
        assertTrue(Pickers.answer(screen, folder.getPath()));
        Host.await(() -> screen.findViewById(R.id.import_progress).getVisibility() != View.VISIBLE);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder,
                context.getString(R.string.saves_export_name, game.id))))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.add(entry.getName());
            }
        }
        // Entry paths are relative to the game folder and come out in slot order.
        assertEquals("[data/savegame/SLOT01/SAVE.DAT, data/savegame/SLOT02/SAVE.DAT]", entries.toString());
        assertEquals(context.getString(R.string.saves_exported), text(screen, R.id.import_details));
    }

    @Test
    public void savesExportWithNoSavesSaysSo() throws Exception {
        Games.Game game = Games.current(context);
        Host.game(game.folder, "english");
        Intent intent = new Intent(context, ImportActivity.class).putExtra("game", game.id)
                .putExtra("mode", "saves_export");
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        // With no saves the message shows at once, before any picker is used.
        assertEquals(context.getString(R.string.saves_export_none), text(screen, R.id.import_message));
    }

    @Test
    public void whatGoesWrongIsSaidWithAWayToChooseAgain() throws Exception {
        File empty = temp.newFolder("empty");
        File two = temp.newFolder("two");
        Host.game(new File(two, "a"), "english");
        Host.game(new File(two, "b"), "english");
        File text = Host.write(new File(temp.getRoot(), "notes.zip"), "not a zip");
        File locked = zip(new File(temp.getRoot(), "locked.zip"), Host.game(temp.newFolder("g"), "english"));
        byte[] bytes = Files.readAllBytes(locked.toPath());
        // The first entry marked as encrypted.
        bytes[6] |= 1;
        Files.write(locked.toPath(), bytes);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImportActivity screen = Host.next(main, ImportActivity.class).get();
        // Each case gives the archive flag, the picked path and the expected message. The cases
        // are an empty folder, a folder holding two games, a file that is not a zip, an entry
        // marked encrypted, and a cancelled pick.
        Object[][] cases = {{false, empty.getPath(), R.string.import_not_found},
                {false, two.getPath(), R.string.import_several},
                {true, text.getPath(), R.string.import_corrupt},
                {true, locked.getPath(), R.string.import_encrypted},
                {false, null, R.string.import_cancelled}};
        for (Object[] pick : cases) {
            choose(screen, (Boolean) pick[0], (String) pick[1]);
            assertFalse(screen.isFinishing());
            // The argument 2 matches the two game folders in "two"; Android formatting ignores an
            // argument that a message does not use.
            assertEquals(context.getString((Integer) pick[2], 2), text(screen, R.id.import_message));
            // Choose again leads back to the choice of a source.
            screen.findViewById(R.id.import_primary).performClick();
        }
        // None of the failed attempts left anything installed.
        assertFalse(GameImport.isInstalled(Games.current(context).folder));
    }
}
