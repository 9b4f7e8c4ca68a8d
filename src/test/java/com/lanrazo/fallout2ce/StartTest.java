/*
 * Covers what happens after the launcher opens the main screen. Import is chosen when nothing is
 * installed; otherwise the game view runs, with a starting mark file that is removed once frames
 * move. A mark left over from the last start opens the games list with the failure. `stall` lets
 * frames run and then hides the view, and the tests advance the main looper's clock to find when
 * the hang report appears and what its buttons do. The last tests close the game's process from
 * another thread and turn a native-crash record, built here as protobuf bytes, into the problem
 * report.
 */
package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The start from the launcher, and what the running game is watched for. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current game, read before each test; tests that need it installed write its files first.
     */
    private Games.Game game;

    @Before
    public void setUp() throws Exception {
        game = Games.current(context);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EngineView engine(MainActivity main) {
        // The game view is the first child of the activity's content view.
        return (EngineView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void run(long seconds) {
        // Moves the main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startImportsWhenNothingIsInstalled() {
        MainActivity main = start();
        // Nothing is installed, so the main screen finishes and starts import.
        assertTrue(main.isFinishing());
        Host.next(main, ImportActivity.class);
    }

    @Test
    public void startRunsTheGameAndRemovesTheMarkOnceFramesMove() throws Exception {
        Host.game(game.folder, "english");
        MainActivity main = start();
        // The mark exists while the start is still unconfirmed.
        assertTrue(Games.startingMark(context).exists());
        run(2);
        // The flags above bit 0 are nonzero once frames have moved.
        assertTrue(engine(main).frameFlags() >>> 1 > 0);
        assertFalse(Games.startingMark(context).exists());
        // A tap on the game opens the list, from the game.
        engine(main).performClick();
        // A tap passes the game's id as FROM_GAME.
        assertEquals(game.id, Host.next(main, GamesActivity.class).get().getIntent()
                .getStringExtra(GamesActivity.FROM_GAME));
    }

    @Test
    public void markLeftByTheLastStartOpensTheListWithTheFailure() throws Exception {
        Host.game(game.folder, "english");
        // A mark already on disk means the last start never got its frames moving.
        Host.write(Games.startingMark(context), "1");
        MainActivity main = start();
        assertTrue(main.isFinishing());
        assertEquals(game.id, Host.next(main, GamesActivity.class).get().getIntent()
                .getStringExtra(GamesActivity.FAILED));
    }

    // Starts the game, lets its frames move for a while, then stops them.
    private MainActivity stall(long frameMillis) throws Exception {
        Host.game(game.folder, "english");
        MainActivity main = start();
        // Frames run for frameMillis on the looper clock before the view is hidden to stop them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMillis));
        engine(main).setVisibility(View.INVISIBLE);
        return main;
    }

    private static String report(AlertDialog dialog) {
        ViewGroup body = (ViewGroup) shadowOf(dialog).getView();
        // The report text is the first child of the dialog view's second child.
        return ((TextView) ((ViewGroup) body.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void stallWhilePlayingShowsTheHangReportAndWaitHoldsTheGame() throws Exception {
        MainActivity main = stall(3000);
        // No report 15 s into a stall while playing, but one by 25 s, so the limit falls between
        // the two.
        run(15);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        run(10);
        AlertDialog hang = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hang.isShowing());
        assertTrue(report(hang).contains("playing"));
        // The negative button is Wait: the dialog closes and the game and process stay.
        hang.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hang.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The wait counts as progress: the next report comes a whole limit later.
        run(15);
        assertEquals(hang, ShadowAlertDialog.getLatestAlertDialog());
        run(10);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != hang && again.isShowing());
        // The positive button ends the game and kills the process.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stallWhileLoadingWaitsLonger() throws Exception {
        stall(500);
        // Only 500 ms of frames counts as loading: there is no report at 30 s, and one comes by 65
        // s.
        run(30);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        run(35);
        assertTrue(report(ShadowAlertDialog.getLatestAlertDialog()).contains("loading"));
    }

    @Test
    public void closeRequestEndsTheGame() throws Exception {
        Host.game(game.folder, "english");
        MainActivity main = start();
        // The game runs in a process of its own; it goes when it is killed.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Integer.MAX_VALUE, null);
        ShadowActivityManager manager = shadowOf(context.getSystemService(ActivityManager.class));
        manager.setProcesses(Collections.singletonList(process));
        AtomicBoolean closed = new AtomicBoolean();
        // close runs on its own thread, so that await can keep running the main looper meanwhile.
        Thread list = new Thread(() -> closed.set(GameProcess.close(context)));
        list.start();
        Host.await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The process is removed from the list only after the kill, so close then finds it gone.
        manager.setProcesses(Collections.emptyList());
        list.join();
        assertTrue(closed.get());
        assertTrue(main.isFinishing());
    }

    @Test
    public void nativeCrashOfTheLastRunIsReported() throws Exception {
        Host.game(game.folder, "english");
        ShadowActivityManager manager = shadowOf(context.getSystemService(ActivityManager.class));
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(context.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(1000).setTraceInputStream(new ByteArrayInputStream(tombstone())).build());
        MainActivity main = start();
        File problem = new File(context.getExternalFilesDir(null), "problem.txt");
        String report = GameFiles.readText(problem);
        // The first line gives the signal names and the address 0xdead from the signal message.
        assertTrue(report, report.startsWith("Signal: SIGSEGV SEGV_MAPERR, address 0xdead\n"));
        // The stack line joins the first eight characters of the build id with the frame's offset
        // 0x1234.
        assertTrue(report, report.contains("Stack abcdef01: +0x1234"));
        assertTrue(engine(main).text().contains("Signal: SIGSEGV"));
    }

    // A tombstone: its signal, and the crashed thread's one frame in the game's library.
    private static byte[] tombstone() {
        // The frame holds offset 0x1234 in field 1, the library path in field 6 and the build id
        // in field 8.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varint(frame, 1, 0x1234);
        text(frame, 6, "/data/app/lib/arm64/libfallout2-ce.so");
        text(frame, 8, "abcdef0123456789");
        ByteArrayOutputStream thread = new ByteArrayOutputStream();
        bytes(thread, 4, frame.toByteArray());
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        varint(entry, 1, 7);
        bytes(entry, 2, thread.toByteArray());
        ByteArrayOutputStream signal = new ByteArrayOutputStream();
        text(signal, 2, "SIGSEGV");
        text(signal, 4, "SEGV_MAPERR");
        varint(signal, 8, 1);
        varint(signal, 9, 0xdead);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The same value 7 is written here and as field 1 of the thread entry.
        varint(record, 6, 7);
        // The key for field 16 is 16·8 + 2 = 130, which is at least 0x80 and so takes two bytes,
        // 0x82 0x01.
        bytes(record, 10, signal.toByteArray());
        bytes(record, 16, entry.toByteArray());
        return record.toByteArray();
    }

    private static void raw(ByteArrayOutputStream out, long value) {
        // Writes 7 bits at a time, least significant first, with the high bit set on every byte
        // but the last. So 0x1234 becomes 0xB4 0x24, and 0 becomes a single 0 byte.
        for (; value >= 0x80; value >>>= 7) {
            out.write((int) (value & 0x7f) | 0x80);
        }
        out.write((int) value);
    }

    private static void varint(ByteArrayOutputStream out, int field, long value) {
        // A protobuf key is the field number shifted left by three, with wire type 0 for a varint.
        raw(out, field << 3);
        raw(out, value);
    }

    private static void bytes(ByteArrayOutputStream out, int field, byte[] value) {
        // Wire type 2 marks a length-delimited value: the key, then the byte count, then the
        // bytes.
        raw(out, field << 3 | 2);
        raw(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void text(ByteArrayOutputStream out, int field, String value) {
        // Strings go in as their UTF-8 bytes.
        bytes(out, field, value.getBytes(StandardCharsets.UTF_8));
    }
}
