package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: games made by hand, and waiting for the app's background work. */
final class Host {
    private Host() {
    }

    /** Writes a file, making its folders. */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Makes a game in a folder: its data files, a config in a language, and saves in slots. */
    static File game(File folder, String language, String... slots) throws IOException {
        write(new File(folder, "MASTER.DAT"), "master");
        write(new File(folder, "critter.dat"), "critter");
        write(new File(folder, "fallout2.cfg"), "[system]\nlanguage=" + language + "\n");
        for (String slot : slots) {
            write(new File(folder, "data/savegame/" + slot + "/SAVE.DAT"), "save " + slot);
        }
        return folder;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the activity that the given one started last, skipping pickers. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        assertTrue("no " + type.getSimpleName(), next != null
                && next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup();
    }
}
