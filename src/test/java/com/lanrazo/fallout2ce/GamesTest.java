/*
 * Drives the games list screen under Robolectric against two games built on disk before each test,
 * the first current with no saves and the second named, with saves, mods and a card. Each test
 * opens the screen through `open`, which waits for the background reads to finish, then taps rows
 * and buttons and checks the texts shown. Dialogs are answered through `tap`, which counts buttons
 * from the end of the latest dialog. Results are checked both on screen and through the `Games`
 * registry, so a change to either side shows up here.
 */
package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowEnvironment;

/** The games list, as the app opens it, over two games made by hand. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp before each test: `first` is the current game and `second` a game added beside
     * it.
     */
    private Games.Game first;
    private Games.Game second;

    @Before
    public void setUp() throws Exception {
        first = Games.current(context);
        // Data files and an English config but no saves, so its card says it has none and its
        // delete dialog offers no export.
        Host.game(first.folder, "english");
        second = Games.create(context);
        Host.game(second.folder, "french", "SLOT01", "SLOT02");
        // The mods folder gets one subfolder and one file, which together give the "abbey.DAT and
        // 1 more" line and "Mods (2)".
        new File(second.folder, "mods/Hoods").mkdirs();
        Host.write(new File(second.folder, "mods/abbey.DAT"), "mod");
        // The card file supplies "Arroyo" for the last-save line and "Restoration 2.3" for the
        // details page.
        Host.write(new File(second.data, "card.txt"), "place=Arroyo\nversion=Restoration 2.3\n");
        Games.add(context, second.id, "Second");
        // The first was played last.
        Games.setCurrent(context, second.id);
        // Keeps the two setCurrent calls from landing at the same clock time, so the played order
        // has a clear winner.
        Thread.sleep(5);
        Games.setCurrent(context, first.id);
    }

    private GamesActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the wait below.
        GamesActivity list = Robolectric.buildActivity(GamesActivity.class, intent).setup().get();
        // The list, the stats of each game and their sizes are read in the background.
        Host.await(() -> rows(list).getChildCount() == 2 && !text(list, R.id.games_stats).isEmpty()
                && text(list, R.id.games_stats).contains(" B"));
        return list;
    }

    private GamesActivity open() throws Exception {
        return open(new Intent(context, GamesActivity.class));
    }

    private static ViewGroup rows(GamesActivity list) {
        return list.findViewById(R.id.games_list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks ids up from the decor view, so views anywhere in the window are found.
     */
    private static String text(GamesActivity list, int id) {
        return text(list.getWindow().getDecorView(), id);
    }

    // Taps a button of the dialog on screen, counted from the end.
    private static void tap(int fromEnd) {
        // The latest dialog is the one on screen; with buttons A, B, C, fromEnd 0 taps C and 1
        // taps B.
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        buttons.getChildAt(buttons.getChildCount() - 1 - fromEnd).performClick();
    }

    @Test
    public void listShowsEachGameNewestPlayedFirstWithItsStats() throws Exception {
        // FROM_GAME marks the list as opened from a running game, which is what makes the back
        // button visible.
        GamesActivity list = open(new Intent(context, GamesActivity.class)
                .putExtra(GamesActivity.FROM_GAME, first.id));
        // The first game was never named, so its row shows the default "Game 1"; it leads because
        // it was made current last.
        assertEquals("Game 1", text(rows(list).getChildAt(0), R.id.game_name));
        assertEquals(View.VISIBLE, rows(list).getChildAt(0).findViewById(R.id.game_badge).getVisibility());
        assertEquals(View.GONE, rows(list).getChildAt(1).findViewById(R.id.game_badge).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.games_back).getVisibility());
        // At open the card is the first game's, and it has no saves.
        assertEquals(context.getString(R.string.games_no_saves), text(list, R.id.games_last));
        // Selecting the second shows its card.
        rows(list).getChildAt(1).performClick();
        assertTrue(rows(list).getChildAt(1).isSelected());
        assertEquals("Second", text(list, R.id.games_name));
        assertEquals("Last save: Arroyo", text(list, R.id.games_last));
        // Two saves from setUp, any size in bytes, and the config's "french" shown as "French".
        assertTrue(text(list, R.id.games_stats), text(list, R.id.games_stats).matches("2 saves · \\d+ B · French"));
        assertEquals("Mods: abbey.DAT and 1 more", text(list, R.id.games_mods));
        // Its details page.
        list.findViewById(R.id.games_details).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.games_details_page).getVisibility());
        assertEquals("Restoration 2.3", text(list, R.id.games_details_version));
        ViewGroup info = list.findViewById(R.id.games_details_info);
        // The first info row's value is the save count, 2.
        assertEquals("2", ((TextView) ((ViewGroup) info.getChildAt(0)).getChildAt(1)).getText().toString());
        // The mods heading sits third from the end of the info rows, counting the folder and the
        // file.
        assertEquals("Mods (2)", ((TextView) info.getChildAt(info.getChildCount() - 3)).getText().toString());
        // Back leaves the details page for the games page rather than closing the screen.
        list.onBackPressed();
        assertEquals(View.VISIBLE, list.findViewById(R.id.games_page).getVisibility());
    }

    // The family of the font that the list's texts are in.
    private String font() throws Exception {
        // Opens a new list on each call, so config files written between calls are read again.
        Typeface typeface = ((TextView) open().findViewById(R.id.games_name)).getTypeface();
        // The shadow's family name ends with the font file, which is why callers check with
        // endsWith.
        return ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    @Test
    public void fontIsTheTouchOneWhenThePortSettingsOrTheGameAskForIt() throws Exception {
        assertTrue(font().endsWith("FalloutClassicDialog.ttf"));
        Host.write(new File(first.folder, "fallout2.cfg"), "[touch]\nfont=1\n");
        // A `font=1` in the game's own `[touch]` section switches to the other font.
        assertTrue(font().endsWith("PTM55FT.ttf"));
        // The port settings win over the game's config.
        Host.write(Games.portSettings(context), "[touch]\nfont=0\n");
        assertTrue(font().endsWith("FalloutClassicDialog.ttf"));
    }

    @Test
    public void failedStartIsReported() throws Exception {
        // FAILED carries the id of the game that did not start; the notice names it by its
        // registry name.
        open(new Intent(context, GamesActivity.class).putExtra(GamesActivity.FAILED, second.id));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Second did not start", text(notice.getWindow().getDecorView(), R.id.dialog_title));
    }

    // Renames the selected game; the list then shows the name given.
    private void rename(GamesActivity list, String name, String shown) throws Exception {
        list.findViewById(R.id.games_rename).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText(name);
        // Confirms with the last button.
        tap(0);
        Host.await(() -> text(rows(list).getChildAt(0), R.id.game_name).equals(shown));
    }

    @Test
    public void renameKeepsNamesApartAndAnEmptyNameRemovesIt() throws Exception {
        GamesActivity list = open();
        // "second" matches "Second" when case is ignored, so the new name gets the " (2)" suffix.
        rename(list, "second", "second (2)");
        assertEquals("second (2)", Games.list(context).get(0).name);
        // A blank name is stored as empty, and the row falls back to the default "Game 1".
        rename(list, " ", "Game 1");
        assertEquals("", Games.list(context).get(0).name);
    }

    @Test
    public void deleteClosesTheRunningGameAndChoosesAnotherCurrent() throws Exception {
        GamesActivity list = open();
        // The selected game is the first one, which is current.
        list.findViewById(R.id.games_delete).performClick();
        // Cancel and Delete: the game has no saves to export.
        assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons)).getChildCount());
        // Taps Delete, the last of the two buttons.
        tap(0);
        Host.await(() -> rows(list).getChildCount() == 1);
        // With the current game gone, the remaining game becomes current.
        assertEquals(second.id, Games.current(context).id);
        assertEquals(1, Games.list(context).size());
        // The last one offers its saves for export first.
        list.findViewById(R.id.games_delete).performClick();
        // The second game has saves, so the button before the last starts their export.
        tap(1);
        Intent export = shadowOf(list).getNextStartedActivity();
        assertEquals("saves_export", export.getStringExtra("mode"));
        assertEquals(second.id, export.getStringExtra("game"));
    }

    @Test
    public void moveToTheMediaFolderAndBack() throws Exception {
        // The device's shared storage, where the media folder lies.
        ShadowEnvironment.addExternalDir("shared");
        GamesActivity list = open();
        // Opening is possible only once shared storage exists, as added just above.
        assertTrue(Games.canOpen(context));
        list.findViewById(R.id.games_details).performClick();
        list.findViewById(R.id.games_location).performClick();
        // Confirms the move and then waits for its dialog to close.
        tap(0);
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Games.isOpen(context, first.id));
        assertTrue(GameImport.isInstalled(new File(Games.mediaFolder(context), "games/" + first.id)));
        // The game's files left its private folder once it was installed in the media folder.
        assertFalse(new File(first.folder, "critter.dat").exists());
        // The location button now offers the way back.
        Host.await(() -> text(list, R.id.games_location).equals(context.getString(R.string.games_folder_make_hidden)));
        list.findViewById(R.id.games_location).performClick();
        tap(0);
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Games.isOpen(context, first.id));
        assertTrue(GameImport.isInstalled(first.folder));
    }

    @Test
    public void playAnotherGame() throws Exception {
        GamesActivity list = open();
        rows(list).getChildAt(1).performClick();
        list.findViewById(R.id.games_play).performClick();
        // Play finishes the list before the game screen starts.
        Host.await(list::isFinishing);
        assertEquals(second.id, Games.current(context).id);
        MainActivity main = Host.next(list, MainActivity.class).get();
        assertFalse(main.isFinishing());
        // Runs the tasks the new game screen posted, inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
