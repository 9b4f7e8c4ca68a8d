package com.lanrazo.fallout2ce;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps several games side by side. Each game has a folder in the app
 * folder or in the media folder, and a data folder for its records; the
 * registry file lists the games and tells where each one lies.
 */
final class Games {
    static final String GAMES = "games";
    static final String PORT_SETTINGS = "f2touch.cfg";

    private static final String TAG = "Games";
    private static final String REGISTRY = "games.txt";
    /** Marks an unfinished move of the old single game into its own folder. */
    private static final String JOURNAL = "games-move.txt";
    private static final String KEY_CURRENT = "current";
    /** The ids, separated by a comma. */
    private static final String KEY_GAMES = "games";
    /** Key suffix for where a game lies; also the old key for all games. */
    private static final String KEY_LOCATION = "location";
    /** Where one game lies: in <i>app</i> folder, or outside of it. */
    private static final String HIDDEN = "app";
    private static final String OPEN = "open";
    private static final String FIRST = "1";
    private static final String STARTING = "starting.txt";
    /** Files of the app folder that belong to the app, not to the old game. */
    private static final Set<String> APP_FILES = new HashSet<>(Arrays.asList(
            "ce.dat", GAMES, "running.txt", "problem.txt", STARTING));
    /** Records of the old game in the data folder. */
    private static final String[] RECORDS = {"saves.txt",
            "game-composition.txt", "game-charset.txt"};
    /** Key=value description kept in the data folder of a game. */
    private static final String CARD_TEXT = "card.txt";
    private static final String CARD_PICTURE = "card.png";
    /** Prefix of the folders waiting to be deleted. */
    private static final String TRASH = ".trash-";
    private static final String LOCK = "games.lock";

    private Games() {
    }

    /**
     * It takes the current game and makes its folders.
     */
    static Game current(Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IOException("no app folder");
        }
        Game game = current(root, mediaFolder(context), context.getFilesDir());
        Log.i(TAG, "game " + game.id);
        return game;
    }

    /**
     * It takes the current game when there is no media folder.
     */
    static Game current(File root, File data) throws IOException {
        return current(root, null, data);
    }

    /**
     * It takes the current game under the registry lock and makes its folders.
     */
    static synchronized Game current(File root, File media, File data)
            throws IOException {
        // The file lock keeps other processes out. Within this process the method is also
        // synchronized, since a second lock on the same file from this JVM fails instead of
        // waiting.
        try (RandomAccessFile file = new RandomAccessFile(
                        new File(data, LOCK), "rw");
                FileLock ignored = file.getChannel().lock()) {
            Properties registry = registry(root, data);
            // With no current game recorded, game "1" is used.
            String id = registry.getProperty(KEY_CURRENT, FIRST);
            Game game = new Places(root, media, data, registry).game(id);
            // Folders are made on every call, so a listed game whose folders are gone gets empty
            // ones back.
            makeFolder(game.folder);
            makeFolder(game.data);
            return game;
        }
    }

    /**
     * It takes the file of the settings of the port for this application.
     */
    static File portSettings(Context context) {
        return new File(context.getFilesDir(), PORT_SETTINGS);
    }

    /**
     * It takes the file that marks the start of the game.
     */
    static File startingMark(Context context) {
        return new File(context.getExternalFilesDir(null), STARTING);
    }

    /**
     * It takes the installed games, the most recently played first.
     */
    static List<Info> list(Context context) throws IOException {
        File root = appFolder(context);
        File data = context.getFilesDir();
        List<Info> games = new ArrayList<>();
        // This is the same monitor as the synchronized methods, so threads of this process wait
        // here rather than clash on the file lock.
        synchronized (Games.class) {
            try (RandomAccessFile file = new RandomAccessFile(
                            new File(data, LOCK), "rw");
                    FileLock ignored = file.getChannel().lock()) {
                Properties registry = registry(root, data);
                Places places = new Places(root, mediaFolder(context), data,
                        registry);
                for (String id : ids(registry)) {
                    Game game = places.game(id);
                    if (!GameImport.isInstalled(game.folder)) {
                        // Registered, but nothing installed.
                        continue;
                    }
                    games.add(new Info(game,
                            registry.getProperty(key(id, "name"), ""),
                            number(registry, key(id, "added")),
                            number(registry, key(id, "played")),
                            places.isOpen(id)));
                }
            }
        }
        // Newest played first. When played times are equal (both 0 when never played), newest
        // added first. A game played at 100 comes before one never played but added at 900.
        Collections.sort(games, (a, b) ->
                Long.compare(a.played != b.played ? b.played : b.added,
                        a.played != b.played ? a.played : a.added));
        return games;
    }

    /**
     * It takes a game by its id and makes its folders.
     */
    static Game get(Context context, String id) throws IOException {
        // The registry is not written here, so a location move done in registry() stays in memory
        // only.
        return locked(context, false, (places, data, registry) -> {
            Game game = places.game(id);
            makeFolder(game.folder);
            makeFolder(game.data);
            return game;
        });
    }

    /**
     * It takes a new game. Empty, not chosen for play.
     */
    static Game create(Context context) throws IOException {
        return change(context, (places, data, registry) -> {
            // Starts at 1 and goes one past the highest numeric id; ids that are not numbers are
            // ignored. Ids "1,3,x" give 4, and an empty list gives 1.
            int max = 1;
            for (String id : ids(registry)) {
                try {
                    max = Math.max(max, Integer.parseInt(id) + 1);
                } catch (NumberFormatException ignored) {
                }
            }
            // Skip the ids whose folders are already there.
            int number = max;
            // A folder left in the app, media or data tree by a game off the list would otherwise
            // be taken over with its files.
            while (places.taken(Integer.toString(number))) {
                number++;
            }
            String id = Integer.toString(number);
            List<String> ids = ids(registry);
            ids.add(id);
            registry.setProperty(KEY_GAMES, String.join(",", ids));
            registry.setProperty(key(id, "added"),
                    Long.toString(System.currentTimeMillis()));
            // The new game has no location key yet, so it lies in the app folder.
            Game game = places.game(id);
            makeFolder(game.folder);
            makeFolder(game.data);
            return game;
        });
    }

    /**
     * Names a game that has no name yet, and makes it the current one.
     */
    static void add(Context context, String id, String name)
            throws IOException {
        change(context, (places, data, registry) -> {
            // Only a non-blank name is used, and only when the game has none. The current game
            // changes even when the name is kept.
            if (name != null && !name.trim().isEmpty()
                    && registry.getProperty(key(id, "name"), "").isEmpty()) {
                registry.setProperty(key(id, "name"),
                        uniqueName(registry, id, name.trim()));
            }
            registry.setProperty(KEY_CURRENT, id);
            return null;
        });
    }

    /**
     * Makes a game the current one and marks it played now.
     */
    static void setCurrent(Context context, String id) throws IOException {
        change(context, (places, data, registry) -> {
            registry.setProperty(KEY_CURRENT, id);
            registry.setProperty(key(id, "played"),
                    Long.toString(System.currentTimeMillis()));
            return null;
        });
    }

    /**
     * Gives a game a name; an empty name removes it.
     * The games are not named the same. Two games may have no name both.
     */
    static void rename(Context context, String id, String name)
            throws IOException {
        change(context, (places, data, registry) -> {
            // Spaces are dropped before the empty check, so a name of only spaces removes the
            // name.
            String value = name.trim();
            if (value.isEmpty()) {
                registry.remove(key(id, "name"));
            } else {
                registry.setProperty(key(id, "name"),
                        uniqueName(registry, id, value));
            }
            return null;
        });
    }

    /**
     * Takes a game off the list, with its records.
     */
    static void delete(Context context, String id) throws IOException {
        // The trash is emptied on a thread of its own.
        emptyTrash(change(context, (places, data, registry) -> {
            List<String> ids = ids(registry);
            // The id leaves the list before a new current game is chosen, so it is not among the
            // installed ones looked at below.
            ids.remove(id);
            registry.setProperty(KEY_GAMES, String.join(",", ids));
            Game game = places.game(id);
            for (String key : new String[]{"name", "added", "played",
                    KEY_LOCATION}) {
                registry.remove(key(id, key));
            }
            // Renamed now, deleted later.
            File folder = new File(game.folder.getParentFile(),
                    TRASH + id + "-" + System.currentTimeMillis());
            // A failed rename throws before change() writes the registry, so the registry file
            // stays as it was.
            if (game.folder.exists() && !game.folder.renameTo(folder)) {
                throw new IOException("not moved away: " + id);
            }
            File dataFolder = new File(new File(data, GAMES),
                    TRASH + id + "-" + System.currentTimeMillis());
            if (game.data.exists() && !game.data.renameTo(dataFolder)) {
                throw new IOException("records not moved away: " + id);
            }
            // The most recently used installed game becomes the current one.
            if (id.equals(registry.getProperty(KEY_CURRENT))) {
                String move = null;
                long moveTime = -1;
                for (String other : ids) {
                    // Recency is the later of played and added, so a game never played counts from
                    // when it was added.
                    long time = Math.max(
                            number(registry, key(other, "played")),
                            number(registry, key(other, "added")));
                    if (GameImport.isInstalled(places.game(other).folder)
                            && time > moveTime) {
                        moveTime = time;
                        move = other;
                    }
                }
                if (move == null) {
                    // With no installed game left, the first remaining id becomes current, or "1"
                    // when none remain.
                    move = ids.isEmpty() ? FIRST : ids.get(0);
                    if (move.equals(id)) {
                        move = FIRST;
                    }
                }
                registry.setProperty(KEY_CURRENT, move);
            }
            // These folders are scanned for trash once the lock is released.
            return places.gamesFolders();
        }));
    }

    /**
     * Moves away the copies of games where they do not lie, and takes off
     * the list the games that are not installed, except the current one.
     */
    static void tidy(Context context) throws IOException {
        // The trash is emptied on a thread of its own.
        emptyTrash(change(context, (places, data, registry) -> {
            List<String> ids = ids(registry);
            // A copy at the other place is not used.
            for (String id : ids) {
                // For a game in the media folder this is its folder in the app folder, and the
                // other way round. It is null when there is no media folder.
                File extra = places.otherFolder(id);
                // A copy that cannot be moved is only logged, so one stuck folder does not stop
                // the rest.
                if (extra != null && extra.exists() && !moveToTrash(extra)) {
                    Log.w(TAG, "copy left where the game is not: " + id);
                }
            }
            // The current game stays listed even with nothing installed, so current() still finds
            // it on the list.
            String current = registry.getProperty(KEY_CURRENT, FIRST);
            List<String> remaining = new ArrayList<>();
            for (String id : ids) {
                Game game = places.game(id);
                if (id.equals(current) || GameImport.isInstalled(game.folder)) {
                    remaining.add(id);
                    continue;
                }
                for (String key : new String[]{"added", "name", "played",
                        KEY_LOCATION}) {
                    registry.remove(key(id, key));
                }
                // Renamed now, deleted later.
                File folder = new File(game.folder.getParentFile(),
                        TRASH + id + "-" + System.currentTimeMillis());
                if (game.folder.exists() && !game.folder.renameTo(folder)) {
                    throw new IOException("not moved away: " + id);
                }
                File dataFolder = new File(new File(data, GAMES),
                        TRASH + id + "-" + System.currentTimeMillis());
                if (game.data.exists() && !game.data.renameTo(dataFolder)) {
                    throw new IOException("records not moved away: " + id);
                }
            }
            // Only the games kept above stay on the list.
            registry.setProperty(KEY_GAMES, String.join(",", remaining));
            return places.gamesFolders();
        }));
    }

    /**
     * The name of a game on the list of games — the given one,
     * next the version on its card, last the number.
     */
    static String displayName(Context context, Info game) {
        if (!game.name.isEmpty()) {
            return game.name;
        }
        // The card's "version" value is used only when the game has no name.
        String card = card(game.game).get("version");
        if (card != null && !card.isEmpty()) {
            return card;
        }
        return context.getString(R.string.games_unnamed, game.game.id);
    }

    /**
     * It takes the key=value lines of the card of a game.
     */
    static Map<String, String> card(Game game) {
        Map<String, String> card = new HashMap<>();
        File file = new File(game.data, CARD_TEXT);
        // A game without a card gives an empty map.
        if (!file.isFile()) {
            return card;
        }
        try {
            // Lines are split on "\n". A trailing "\r" lands in the value and is trimmed off, but
            // keys are kept as written. A later line with the same key wins.
            for (String line : new String(GameSaves.readAll(file),
                    StandardCharsets.UTF_8).split("\n")) {
                int equal = line.indexOf('=');
                // A line with no '=' or starting with '=' is skipped. "a=b=c" gives key "a" and
                // value "b=c".
                if (equal > 0) {
                    card.put(line.substring(0, equal),
                            line.substring(equal + 1).trim());
                }
            }
        } catch (IOException e) {
            // An unreadable card counts as empty.
            Log.w(TAG, "card not read", e);
        }
        return card;
    }

    static File cardPicture(Game game) {
        return new File(game.data, CARD_PICTURE);
    }

    static void forgetPicture(Game game) {
        // The result is ignored, so a picture that is not there is no error.
        cardPicture(game).delete();
    }

    private interface Change<T> {
        T apply(Places places, File data, Properties registry)
                throws IOException;
    }

    /**
     * Runs a change under the lock and writes the registry after it.
     */
    private static <T> T change(Context context, Change<T> change)
            throws IOException {
        return locked(context, true, change);
    }

    /**
     * Runs an action under the registry lock. The registry is written only
     * when asked for.
     */
    private static synchronized <T> T locked(Context context, boolean register,
            Change<T> change) throws IOException {
        File root = appFolder(context);
        File data = context.getFilesDir();
        // Both locks are held for the whole change, including the write, so two changes never read
        // the same registry and overwrite each other.
        try (RandomAccessFile file = new RandomAccessFile(
                        new File(data, LOCK), "rw");
                FileLock ignored = file.getChannel().lock()) {
            Properties registry = registry(root, data);
            T result = change.apply(
                    new Places(root, mediaFolder(context), data, registry),
                    data, registry);
            // When the change throws, nothing is written.
            if (register) {
                write(registry, new File(data, REGISTRY));
            }
            return result;
        }
    }

    /**
     * It takes the first media folder of the app,
     * or <code>null</code> when there is none.
     */
    static File mediaFolder(Context context) {
        File[] folders = context.getExternalMediaDirs();
        return folders.length > 0 ? folders[0] : null;
    }

    static boolean isOpen(Context context, String id) throws IOException {
        return locked(context, false,
                (places, data, registry) -> places.isOpen(id));
    }

    /**
     * Tells if a game may be put in the media folder at all.
     */
    static boolean canOpen(Context context) {
        return mediaFolder(context) != null;
    }

    /**
     * Reports how many bytes of a game are copied.
     */
    interface Progress {
        void update(long done, long size);
    }

    /**
     * Not enough free space to copy a game to its new place.
     */
    static final class NoSpaceException extends IOException {
        /** How many bytes are missing. */
        final long needed;

        NoSpaceException(long needed) {
            super("no space: " + needed);
            this.needed = needed;
        }
    }

    /**
     * Moves a game into the media folder or back into the app folder.
     */
    static void setOpen(Context context, String id, boolean open,
            Progress progress) throws IOException {
        File root = appFolder(context);
        File media = mediaFolder(context);
        File data = context.getFilesDir();
        if (open && media == null) {
            throw new IOException("no media folder");
        }
        // The folder whose trash is emptied at the end.
        File trash = null;
        try {
            synchronized (Games.class) {
                try (RandomAccessFile file = new RandomAccessFile(
                        new File(data, LOCK), "rw");
                        FileLock ignored = file.getChannel().lock()) {
                    Properties registry = registry(root, data);
                    Places places = new Places(root, media, data, registry);
                    // Nothing to do when the game already lies where asked. The finally block then
                    // has no trash to empty.
                    if (places.isOpen(id) == open) {
                        return;
                    }
                    File target = new File(
                            new File(open ? media : root, GAMES), id);
                    makeFolder(target.getParentFile());
                    if (open) {
                        // Keeps the pictures and the music of the game
                        // out of the gallery and the music players.
                        File noMedia = new File(media, ".nomedia");
                        // One .nomedia file at the top of the media folder covers every game under
                        // it.
                        if (!noMedia.exists() && !noMedia.createNewFile()) {
                            throw new IOException("no .nomedia");
                        }
                    }
                    if (target.exists()) {
                        // An old copy is in the way.
                        if (!moveToTrash(target)) {
                            throw new IOException("old copy stays: " + id);
                        }
                        trash = target.getParentFile();
                    }
                    File source = places.game(id).folder;
                    // When the game has no folder yet, only its location in the registry changes.
                    boolean sourceExists = source.exists();
                    boolean done = false;
                    if (sourceExists && !source.renameTo(target)) {
                        // No rename between the folders: copy, with
                        // 64 MiB left free.
                        long size = size(source);
                        // 67108864 is 64 × 1024 × 1024. A 1 GiB game needs 1 GiB + 64 MiB free;
                        // with 1 GiB free, the exception reports 64 MiB missing.
                        long needed = size + 67108864L;
                        if (target.getParentFile().getUsableSpace()
                                < needed) {
                            throw new NoSpaceException(needed
                                    - target.getParentFile()
                                            .getUsableSpace());
                        }
                        try {
                            // Progress is given as bytes copied so far against the size measured
                            // before copying.
                            FileTree.copy(source, target, copied ->
                                    progress.update(copied, size));
                            done = true;
                        } catch (IOException | RuntimeException e) {
                            // The part copied goes to the trash.
                            moveToTrash(target);
                            trash = target.getParentFile();
                            // The registry is not written, so the game stays listed at its old
                            // place.
                            throw e;
                        }
                        // Reported once more at the end, so a listener always ends with done equal
                        // to size.
                        progress.update(size, size);
                    }
                    registry.setProperty(key(id, KEY_LOCATION),
                            open ? OPEN : HIDDEN);
                    // The old copy goes only after the registry is written.
                    write(registry, new File(data, REGISTRY));
                    // After a rename the source is already gone; only a copy leaves it behind. A
                    // source that cannot be moved is left as a copy at the other place, which tidy
                    // moves away later.
                    if (sourceExists && done && moveToTrash(source)) {
                        trash = source.getParentFile();
                    }
                }
            }
        } finally {
            if (trash != null) {
                emptyTrash(trash);
            }
        }
    }

    /**
     * Renames a file or folder into the trash next to it.
     */
    private static boolean moveToTrash(File folder) {
        // The name and the time keep trash names apart. emptyTrash deletes everything starting
        // with the prefix.
        return folder.renameTo(new File(folder.getParentFile(),
                TRASH + folder.getName() + "-" + System.currentTimeMillis()));
    }

    static long size(File folder) {
        return FileTree.size(folder);
    }

    /**
     * It takes the registry of the games, after moving the old single game
     * when needed, and gives the old common location to every game.
     */
    private static Properties registry(File tree, File data)
            throws IOException {
        // read() gives null when the file is missing, and that starts the move of the old game.
        Properties registry = read(new File(data, REGISTRY));
        File journal = new File(data, JOURNAL);
        if (registry == null || journal.isFile()) {
            // No registry yet, or a move not finished.
            registry = moveOldGame(tree, data, journal, registry);
        }
        // This change is not written here; it is kept only when a caller writes the registry.
        String location = registry.getProperty(KEY_LOCATION);
        if (location != null) {
            // One location for all games becomes one for every game.
            for (String id : ids(registry)) {
                // A game that already has its own location keeps it.
                if (registry.getProperty(key(id, KEY_LOCATION)) == null) {
                    registry.setProperty(key(id, KEY_LOCATION), location);
                }
            }
            registry.remove(KEY_LOCATION);
        }
        return registry;
    }

    private static File appFolder(Context context) throws IOException {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            throw new IOException("no app folder");
        }
        return folder;
    }

    private static Game game(File root, File data, String id) {
        return new Game(id, new File(new File(root, GAMES), id),
                new File(new File(data, GAMES), id));
    }

    /**
     * Where the games lie, as the registry tells.
     */
    private static final class Places {
        final File app;
        final File media;
        final File data;
        final Properties registry;

        Places(File app, File media, File data, Properties registry) {
            this.app = app;
            this.media = media;
            this.data = data;
            this.registry = registry;
        }

        boolean isOpen(String id) {
            // Without a media folder every game counts as lying in the app folder, whatever the
            // registry says.
            return media != null
                    && OPEN.equals(registry.getProperty(key(id, KEY_LOCATION)));
        }

        Game game(String id) {
            return Games.game(isOpen(id) ? media : app, data, id);
        }

        /**
         * The copy of a game at the other place, or <code>null</code>
         * when there is not a second place for games.
         */
        File otherFolder(String id) {
            File tree = isOpen(id) ? app : media;
            return tree != null ? new File(new File(tree, GAMES), id) : null;
        }

        /**
         * Tells if any folder for the id is already there.
         */
        boolean taken(String id) {
            // The data folder counts too, so a new id never picks up records left by an older
            // game.
            return new File(new File(app, GAMES), id).exists()
                    || media != null && new File(new File(media, GAMES), id).exists()
                    || new File(new File(data, GAMES), id).exists();
        }

        /**
         * All folders that hold games.
         */
        File[] gamesFolders() {
            List<File> folders = new ArrayList<>();
            folders.add(new File(app, GAMES));
            if (media != null) {
                folders.add(new File(media, GAMES));
            }
            folders.add(new File(data, GAMES));
            return folders.toArray(new File[0]);
        }
    }

    /**
     * Moves the files of the old single game into the folders of the game
     * whose id the journal tells, and makes the registry if there is none.
     * The journal is written first, so that a broken move goes on with the
     * same id.
     */
    private static Properties moveOldGame(File tree, File data, File journal,
            Properties registry) throws IOException {
        // A journal left by a broken move gives its id. Otherwise the old game becomes "1".
        String id = journal.isFile()
                ? GameFiles.readText(journal).trim() : FIRST;
        if (id.isEmpty()) {
            id = FIRST;
        }
        if (!journal.isFile()) {
            // Written before any file moves, so a restart resumes with the same id.
            writeAtomically(journal, id + "\n");
        }
        File folder = new File(new File(tree, GAMES), id);
        makeFolder(folder);
        File[] files = tree.listFiles();
        if (files != null) {
            for (File file : files) {
                // The games folder is among the app's own files, so it is never moved into itself.
                if (!APP_FILES.contains(file.getName())) {
                    // move() refuses to overwrite. Files already moved are no longer in the app
                    // folder, so a resumed move only carries the rest.
                    move(file, new File(folder, file.getName()));
                }
            }
        }
        File dataFolder = new File(new File(data, GAMES), id);
        makeFolder(dataFolder);
        for (String name : RECORDS) {
            File file = new File(data, name);
            if (file.exists()) {
                move(file, new File(dataFolder, name));
            }
        }
        // An existing registry is kept as it is; only a first start makes one, with this game
        // current.
        if (registry == null) {
            registry = new Properties();
            registry.setProperty(KEY_CURRENT, id);
            registry.setProperty(KEY_GAMES, id);
            registry.setProperty(key(id, "added"),
                    Long.toString(System.currentTimeMillis()));
            write(registry, new File(data, REGISTRY));
        }
        // A failed delete counts as done when the file is gone anyway.
        if (!journal.delete() && journal.exists()) {
            // A journal left behind would start the move again.
            throw new IOException("journal not removed");
        }
        return registry;
    }

    private static void move(File source, File target) throws IOException {
        if (target.exists()) {
            // Nothing is overwritten.
            throw new IOException("already there: " + target.getName());
        }
        if (!source.renameTo(target)) {
            throw new IOException("not moved: " + source.getName());
        }
    }

    private static List<String> ids(Properties registry) {
        List<String> ids = new ArrayList<>();
        // Blank entries are dropped and spaces trimmed: " 1,,3 " gives [1, 3]. Duplicates are
        // kept.
        for (String id : registry.getProperty(KEY_GAMES, "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static String key(String id, String name) {
        // Id 3 and "name" give "game.3.name".
        return "game." + id + "." + name;
    }

    private static long number(Properties registry, String name) {
        try {
            // A missing or malformed value reads as 0.
            return Long.parseLong(registry.getProperty(name, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @param exceptId the game that need not search its own name
     */
    static String uniqueName(Properties registry, String exceptId,
                             String name) {
        Set<String> names = new HashSet<>();
        for (String id : ids(registry)) {
            // The game itself is left out, so it may keep its own name.
            if (!id.equals(exceptId)) {
                // Names are compared without case, in the root locale, so "Den" and "den" clash.
                // Games with no name add "", which a non-empty name never matches.
                names.add(registry.getProperty(key(id, "name"), "")
                        .toLowerCase(Locale.ROOT));
            }
        }
        String result = name;
        int number = 2;
        // "Den" taken gives "Den (2)", then "Den (3)" if that is taken too.
        while (names.contains(result.toLowerCase(Locale.ROOT))) {
            result = name + " (" + number + ")";
            number++;
        }
        return result;
    }

    /** Deletes the trash in the given folders on a thread of its own. */
    private static void emptyTrash(File... folders) {
        // A new thread per call. It runs without the registry lock and touches only names with the
        // trash prefix.
        new Thread(() -> {
            for (File folder : folders) {
                File[] children = folder.listFiles();
                // A folder that is missing or cannot be listed is skipped.
                if (children == null) {
                    continue;
                }
                for (File child : children) {
                    if (child.getName().startsWith(TRASH)) {
                        deleteTree(child);
                    }
                }
            }
        }, "games-trash").start();
    }

    private static void deleteTree(File folder) {
        if (!FileTree.delete(folder)) {
            Log.w(TAG, "not all deleted: " + folder.getName());
        }
    }

    private static void makeFolder(File folder) throws IOException {
        // A file standing where the folder should be makes mkdirs fail, and this throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("no folder " + folder.getName());
        }
    }

    private static Properties read(File file) throws IOException {
        // null, not an empty set, tells registry() there is no registry yet.
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return properties;
    }

    private static void write(Properties properties, File file)
            throws IOException {
        // Written to a temp file and synced first, then renamed over the registry, so a crash
        // leaves either the old file or the new one whole.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            OutputStreamWriter writer = new OutputStreamWriter(
                    output, StandardCharsets.UTF_8);
            properties.store(writer, "F2 Touch games (Games.java)");
            // The writer buffers, so it is flushed before the sync.
            writer.flush();
            output.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("not written: " + file.getName());
        }
    }

    private static void writeAtomically(File file, String value)
            throws IOException {
        // Same temp-then-rename order as write(), so the journal is never seen half-written.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("not written: " + file.getName());
        }
    }

    /**
     * A game: its folder, and the folder where its records lie.
     */
    static final class Game {
        final String id;
        final File folder;
        final File data;

        Game(String id, File folder, File data) {
            this.id = id;
            this.folder = folder;
            this.data = data;
        }
    }

    /** A game on the list of games. */
    static final class Info {
        final Game game;
        final String name;
        final long added;
        final long played;
        /** It lies in the media folder. */
        final boolean open;

        Info(Game game, String name, long added, long played, boolean open) {
            this.game = game;
            this.name = name;
            this.added = added;
            this.played = played;
            this.open = open;
        }
    }
}
