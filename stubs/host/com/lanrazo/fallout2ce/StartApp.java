package com.lanrazo.fallout2ce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app from its launcher activity under Robolectric, the Android host here. The system's
 * document pickers are answered with the folder or zip archive given as -Dstart.path (or as
 * cancelled without one), the engine's stand-in runs the game, and a tap on it opens the games
 * list, whose details page is shown last. Each screen shown is written as a PNG under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        String path = System.getProperty("start.path", "");
        StorageProvider.register();
        // The device's shared storage, where the media folder lies.
        ShadowEnvironment.addExternalDir("shared");
        screens.mkdirs();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int step = 0; step < 12; step++) {
            Activity activity = controller.get();
            settle();
            screenshot(activity);
            if (activity instanceof ImportActivity && !path.isEmpty()) {
                // The user chooses the kind of source; the picker is answered with the path.
                boolean archive = new File(path).isFile();
                activity.findViewById(archive ? R.id.import_secondary : R.id.import_primary).performClick();
                Pickers.answer(activity, path);
                path = "";
                continue;
            }
            if (activity instanceof GamesActivity) {
                activity.findViewById(R.id.games_details).performClick();
                settle();
                screenshot(activity);
                break;
            }
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                // A tap on the game opens the list, as the engine's menu does.
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                // A picker, answered above.
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            // The screen left goes to the background, or away when it is done.
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
            } else {
                controller.pause().stop();
            }
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
        }
    }

    // Runs the main looper while the background work of the screen goes on.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void screenshot(Activity activity) throws IOException {
        write(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            write(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
        }
    }

    private void write(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen: " + file);
    }
}
