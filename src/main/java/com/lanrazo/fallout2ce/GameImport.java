package com.lanrazo.fallout2ce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Tells where a game is installed, finds one among picked files and puts it in place. */
final class GameImport {
    private static final String MASTER = "master.dat";
    private static final String CRITTER = "critter.dat";

    private GameImport() {
    }

    /** True when the folder holds the game's data files, their names matched without case. */
    static boolean isInstalled(File folder) {
        File master = GameFiles.child(folder, MASTER);
        File critter = GameFiles.child(folder, CRITTER);
        return master != null && master.isFile() && critter != null && critter.isFile();
    }

    /**
     * The folders, as path prefixes ending in '/' ("" for the top), that hold both data files of
     * a game among the given file paths, whose parts are separated by '/'.
     */
    static List<String> gameFolders(Iterable<String> files) {
        Map<String, Set<String>> names = new HashMap<>();
        for (String path : files) {
            int slash = path.lastIndexOf('/') + 1;
            names.computeIfAbsent(path.substring(0, slash), key -> new HashSet<>())
                    .add(path.substring(slash).toLowerCase(Locale.ROOT));
        }
        List<String> folders = new ArrayList<>();
        for (Map.Entry<String, Set<String>> folder : names.entrySet()) {
            if (folder.getValue().contains(MASTER) && folder.getValue().contains(CRITTER)) {
                folders.add(folder.getKey());
            }
        }
        return folders;
    }

    /**
     * Puts a copied game in the place of a game's folder. The saves installed there stay: they
     * take the place of any that the copy brings.
     */
    static void install(File copy, File folder) throws IOException {
        File saves = GameSaves.savesFolder(folder);
        if (saves != null && !GameSaves.installedSaves(folder).isEmpty()) {
            File data = GameFiles.child(copy, "data");
            if (data == null) {
                data = new File(copy, saves.getParentFile().getName());
            }
            File old = GameFiles.child(data, "savegame");
            if (old != null && !FileTree.delete(old) || !data.isDirectory() && !data.mkdirs()
                    || !saves.renameTo(new File(data, saves.getName()))) {
                throw new IOException("saves not kept");
            }
        }
        if (folder.exists() && !FileTree.delete(folder) || !copy.renameTo(folder)) {
            throw new IOException("not installed: " + folder.getName());
        }
    }
}
