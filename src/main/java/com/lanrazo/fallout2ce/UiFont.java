/*
 * Chooses the typeface for the app's own views from the touch font setting and sets it on a view
 * tree. typeface reads the setting and loads a bundled font asset; apply walks the views and gives
 * that typeface to each TextView.
 */
package com.lanrazo.fallout2ce;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/** Picks the UI typeface from the touch font setting and applies it to views. */
final class UiFont {
    private UiFont() {
    }

    static Typeface typeface(Context context, File game) {
        boolean touch = false;
        try {
            File port = Games.portSettings(context);
            // The port settings file is read first, and the game's config only if that yields no
            // value. Only "1" selects the touch font; a read failure leaves the classic one.
            String font = port.isFile() ? GameSaves.configValue(GameFiles.readText(port), "touch", "font") : null;
            if (font == null && game != null) {
                File config = GameFiles.configFile(game);
                if (config.isFile()) {
                    font = GameSaves.configValue(GameFiles.readText(config), "touch", "font");
                }
            }
            touch = "1".equals(font);
        } catch (IOException ignored) {
        }
        try {
            return Typeface.createFromAsset(context.getAssets(),
                    "ce.dat/fonts/" + (touch ? "PTM55FT.ttf" : "FalloutClassicDialog.ttf"));
        } catch (RuntimeException ignored) {
            return Typeface.MONOSPACE;
        }
    }

    static void apply(View view, Typeface typeface) {
        // TextView subclasses such as buttons take the typeface too; groups are walked depth
        // first, and other views are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                apply(group.getChildAt(index), typeface);
            }
        }
    }
}
