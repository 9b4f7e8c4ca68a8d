package com.lanrazo.fallout2ce;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The saved games of an installed game, and the config values that go with them. */
final class GameSaves {
    private GameSaves() {
    }

    static byte[] readAll(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The value of a key in a section of an ini text, trimmed; null when the section or the key
     * is absent. Section and key names are matched without case, and lines starting with ';' are
     * comments.
     */
    static String configValue(String text, String section, String key) {
        boolean inside = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                inside = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
            } else if (inside && !line.startsWith(";")) {
                int equal = line.indexOf('=');
                if (equal > 0 && line.substring(0, equal).trim().equalsIgnoreCase(key)) {
                    return line.substring(equal + 1).trim();
                }
            }
        }
        return null;
    }

    /**
     * The slot folders under data/savegame that hold a save file, sorted by name; names are
     * matched without case.
     */
    static List<File> installedSaves(File gameFolder) {
        List<File> saves = new ArrayList<>();
        File folder = savesFolder(gameFolder);
        File[] slots = folder != null ? folder.listFiles(File::isDirectory) : null;
        if (slots != null) {
            Arrays.sort(slots);
            for (File slot : slots) {
                File save = GameFiles.child(slot, "save.dat");
                if (save != null && save.isFile()) {
                    saves.add(slot);
                }
            }
        }
        return saves;
    }

    /** The data/savegame folder of a game, or null when it has none. */
    static File savesFolder(File gameFolder) {
        File data = GameFiles.child(gameFolder, "data");
        return data != null ? GameFiles.child(data, "savegame") : null;
    }
}
