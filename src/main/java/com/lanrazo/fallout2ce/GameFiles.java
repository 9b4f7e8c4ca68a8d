package com.lanrazo.fallout2ce;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The files of an installed game that the app reads. */
final class GameFiles {
    /** The game's own settings; its [system] section holds the language. */
    private static final String CONFIG = "fallout2.cfg";

    private GameFiles() {
    }

    static String readText(File file) throws IOException {
        return new String(GameSaves.readAll(file), StandardCharsets.UTF_8);
    }

    /**
     * The game's config file in its folder, its name matched without case. When there is none,
     * the file it would be, which callers find missing.
     */
    static File configFile(File gameFolder) {
        File found = child(gameFolder, CONFIG);
        return found != null ? found : new File(gameFolder, CONFIG);
    }

    /** The child of a folder with the given name, matched without case, or null. */
    static File child(File folder, String name) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase(Locale.ROOT).equals(name)) {
                    return file;
                }
            }
        }
        return null;
    }
}
