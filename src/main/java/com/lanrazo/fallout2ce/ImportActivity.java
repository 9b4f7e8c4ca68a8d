/*
 * Imports a game into a game's folder, replaces a game's files, or exports a game's saves as a
 * zip, all from one screen whose texts and buttons each step resets. onCreate reads the extras and
 * the game, then either starts the export or shows the choice of a folder or an archive. pick
 * opens the system picker, and onActivityResult starts a worker thread: copyTree or unzip finds
 * the one game folder in the source, checks free space and copies it into a staging folder, and
 * GameImport.install then puts that folder in the game's place. Progress goes back to the screen
 * through runOnUiThread, and back is ignored while the progress bar is shown.
 */
package com.lanrazo.fallout2ce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Imports a game from a picked folder or zip archive into a game's folder, replaces a game's
 * files, or exports a game's saves into a zip archive.
 */
public class ImportActivity extends Activity {

	private static final String TAG = "ImportActivity";

	/**
	 * Request codes that tell onActivityResult whether it got a picked source or the archive
	 * created for export.
	 */
	private static final int PICK = 1;
	private static final int EXPORT = 2;

	// Extras: the game's id (none for the first import), a new game, what to pick, the mode.
	static final String GAME = "game";
	static final String ADD = "add";
	static final String PICK_KIND = "pick";
	static final String MODE = "mode";
	/**
	 * The PICK_KIND value that picks a zip archive; any other non-null value picks a folder.
	 */
	static final String ARCHIVE = "archive";
	/**
	 * The MODE value that starts a saves export instead of an import.
	 */
	static final String SAVES_EXPORT = "saves_export";

	// Something went wrong, told by a text with its arguments.
	private static final class Failure extends IOException {
		/**
		 * A string resource id, formatted with args by getString in showFailure.
		 */
		final int text;
		final Object[] args;

		Failure(int text, Object... args) {
			super("import failed");
			this.text = text;
			this.args = args;
		}
	}

	private Games.Game game;
	private boolean first; // the first import: no game was given
	private boolean replace; // the game's files are replaced
	/**
	 * Set by pick and read in onActivityResult, since the picker's result comes back later.
	 */
	private boolean archive; // the picked source is an archive

	private TextView title;
	private TextView message;
	private TextView details;
	private ImportProgressView progress;
	private TextView progressText;
	private Button primary;
	private Button secondary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		Intent intent = getIntent();
		String id = intent.getStringExtra(GAME);
		// Example: a game id, no mode and ADD false give replace; ADD true adds a game; no id is
		// the first import and never a replacement.
		first = id == null;
		boolean export = SAVES_EXPORT.equals(intent.getStringExtra(MODE));
		replace = !first && !export && !intent.getBooleanExtra(ADD, false);
		title = findViewById(R.id.import_title);
		message = findViewById(R.id.import_message);
		details = findViewById(R.id.import_details);
		progress = findViewById(R.id.import_progress);
		progressText = findViewById(R.id.import_progress_text);
		primary = findViewById(R.id.import_primary);
		secondary = findViewById(R.id.import_secondary);
		View back = findViewById(R.id.import_back);
		back.setVisibility(first ? View.GONE : View.VISIBLE);
		back.setOnClickListener(view -> onBackPressed());
		SafeArea.apply(getWindow(), findViewById(R.id.import_root), false, null);
		try {
			// When the game can't be read, the failure screen has no buttons; only back leaves it.
			game = first ? Games.current(this) : Games.get(this, id);
		} catch (IOException e) {
			Log.w(TAG, "no game", e);
			show(R.string.import_title, getString(R.string.import_failed), null);
			return;
		}
		UiFont.apply(findViewById(R.id.import_root), UiFont.typeface(this, game.folder));
		if (export) {
			exportSaves();
			return;
		}
		showChoice(getString(replace ? R.string.import_replace_welcome : R.string.import_welcome));
		String pick = intent.getStringExtra(PICK_KIND);
		// Only on a fresh start, so a recreated activity does not open the picker a second time.
		if (pick != null && savedInstanceState == null) {
			pick(ARCHIVE.equals(pick));
		}
	}

	@Override
	public void onBackPressed() {
		// The copy goes on to its end: leaving it would leave a game half copied.
		if (progress.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		}
	}

	/** The name a user reads for the language value of the game's config, e.g. English. */
	static String languageName(String code) {
		// Example: "ENGLISH" or "english" gives "English"; null or empty gives "".
		if (code == null || code.isEmpty()) {
			return "";
		}
		return code.substring(0, 1).toUpperCase(Locale.ROOT) + code.substring(1).toLowerCase(Locale.ROOT);
	}

	// Screens

	private void show(int titleText, String text, String note) {
		title.setText(titleText);
		message.setText(text);
		details.setText(note);
		details.setVisibility(note != null ? View.VISIBLE : View.GONE);
		// Every screen starts with the progress and both buttons hidden and shows its own buttons
		// afterwards.
		progress.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		primary.setVisibility(View.GONE);
		secondary.setVisibility(View.GONE);
	}

	private void showButton(Button button, int text, Runnable run) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(view -> run.run());
	}

	// The choice of a folder or an archive, after a text.
	private void showChoice(String text) {
		show(replace ? R.string.import_replace : R.string.import_title, text,
				replace ? getString(R.string.import_saves_untouched) : null);
		showButton(primary, R.string.import_choose_folder, () -> pick(false));
		showButton(secondary, R.string.import_choose_archive, () -> pick(true));
	}

	private void showProgress(int text) {
		show(replace ? R.string.import_replace : R.string.import_title, getString(text), null);
		progress.setVisibility(View.VISIBLE);
		progress.setIndeterminate(true);
	}

	private void showFailure(Failure failure) {
		show(R.string.import_failed, getString(failure.text, failure.args), null);
		// With no saves there is nothing to retry, so the only button finishes.
		if (failure.text == R.string.saves_export_none) {
			showButton(primary, R.string.games_ok, this::finish);
		} else {
			showButton(primary, R.string.import_again, this::again);
		}
	}

	private void again() {
		// Retrying restarts whatever the activity was opened for.
		if (SAVES_EXPORT.equals(getIntent().getStringExtra(MODE))) {
			exportSaves();
		} else {
			showChoice(getString(R.string.import_choose_game));
		}
	}

	// Import

	private void pick(boolean archive) {
		this.archive = archive;
		// An archive is one zip document; a folder is picked as a whole document tree.
		Intent intent = archive ? new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
				: new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		start(intent, PICK);
	}

	private void start(Intent intent, int request) {
		try {
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no picker", e);
			// Without an app to pick with, the failure screen offers another try.
			showFailure(new Failure(R.string.import_failed));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, for either import or export, is shown as a failure with a retry.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			showFailure(new Failure(R.string.import_cancelled));
			return;
		}
		Uri uri = data.getData();
		if (requestCode == EXPORT) {
			writeSaves(uri);
			return;
		}
		// Copied into a local so the worker thread uses the kind that was picked.
		boolean archive = this.archive;
		showProgress(R.string.import_checking);
		new Thread(() -> {
			Failure failure = null;
			File staging = staging();
			try {
				// Clears what a former failed import left in the staging folder.
				FileTree.delete(staging);
				String name = archive ? unzip(uri, staging) : copyTree(uri, staging);
				// On success the staging folder has become the game's folder, which is why it is
				// deleted only on failure.
				GameImport.install(staging, game.folder);
				// A replacement keeps the game's entry; a first or added game is registered under
				// the source's name.
				if (!replace) {
					Games.add(this, game.id, name);
				}
			} catch (Failure e) {
				failure = e;
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "not imported", e);
				failure = new Failure(R.string.import_unreadable);
			}
			if (failure != null) {
				FileTree.delete(staging);
			}
			Failure result = failure;
			runOnUiThread(() -> {
				if (result != null) {
					showFailure(result);
					return;
				}
				// The first import was opened in place of the main screen, so it starts it before
				// finishing.
				if (first) {
					startActivity(new Intent(this, MainActivity.class));
				}
				finish();
			});
		}, "import").start();
	}

	// The folder the game is copied into before it takes the game's place.
	private File staging() {
		// Beside the game's folder, in the same parent whose free space checkSpace measures.
		return new File(game.folder.getParentFile(), ".import-" + game.id);
	}

	// Copies the game found in a picked folder tree. Returns the name of the game's folder.
	private String copyTree(Uri tree, File target) throws IOException {
		ContentResolver resolver = getContentResolver();
		String rootId = DocumentsContract.getTreeDocumentId(tree);
		// Files by their path in the tree, with their document ids and sizes.
		Map<String, String[]> files = new LinkedHashMap<>();
		list(resolver, tree, rootId, "", files);
		String folder = gameFolder(files.keySet());
		long size = 0;
		// Only files under the game's folder count. Example: with folder "Games/F2/",
		// "Games/F2/master.dat" is counted and "Other/readme.txt" is not.
		for (Map.Entry<String, String[]> file : files.entrySet()) {
			if (file.getKey().startsWith(folder)) {
				size += Long.parseLong(file.getValue()[1]);
			}
		}
		checkSpace(size);
		// Copied bytes, total bytes and the time of the last update; a time of 0 makes the first
		// chunk update the screen.
		long[] done = {0, size, 0};
		for (Map.Entry<String, String[]> file : files.entrySet()) {
			if (file.getKey().startsWith(folder)) {
				try (InputStream input = resolver.openInputStream(
						DocumentsContract.buildDocumentUriUsingTree(tree, file.getValue()[0]))) {
					// The folder prefix is cut off: "Games/F2/data/x.dat" becomes
					// target/data/x.dat.
					copy(input, new File(target, file.getKey().substring(folder.length())), done);
				}
			}
		}
		// A game at the tree's top takes the tree's own name; otherwise its folder's last part, so
		// "Games/F2/" gives "F2".
		return folder.isEmpty() ? displayName(DocumentsContract.buildDocumentUriUsingTree(tree, rootId))
				: new File(folder).getName();
	}

	private void list(ContentResolver resolver, Uri tree, String parent, String path,
			Map<String, String[]> files) throws IOException {
		String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
				DocumentsContract.Document.COLUMN_SIZE };
		// The cursor's columns are read by their place in columns: 0 id, 1 name, 2 type, 3 size.
		try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent),
				columns, (Bundle) null, null)) {
			if (cursor == null) {
				// Told as unreadable by onActivityResult.
				throw new IOException("not listed: " + path);
			}
			while (cursor.moveToNext()) {
				String name = path + cursor.getString(1);
				if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
					// A folder is listed in turn, its path ending in '/' as gameFolders expects.
					list(resolver, tree, cursor.getString(0), name + "/", files);
				} else {
					files.put(name, new String[] { cursor.getString(0), Long.toString(cursor.getLong(3)) });
				}
			}
		}
	}

	// Unpacks the game found in a picked zip archive. Returns the archive's name without ".zip".
	private String unzip(Uri uri, File target) throws IOException {
		List<ZipEntry> entries = new ArrayList<>();
		// The archive is read twice, as a ZipInputStream only goes forward: this pass collects the
		// entries to find the folder and the size, the second copies.
		try (ZipInputStream zip = openZip(uri)) {
			for (ZipEntry entry; (entry = nextEntry(zip)) != null;) {
				entries.add(entry);
			}
		}
		List<String> names = new ArrayList<>();
		long size = 0;
		for (ZipEntry entry : entries) {
			if (!entry.isDirectory()) {
				names.add(entry.getName());
			}
		}
		// An archive with no entries or only folders is told as corrupt.
		if (names.isEmpty()) {
			throw new Failure(R.string.import_corrupt);
		}
		String folder = gameFolder(names);
		for (ZipEntry entry : entries) {
			if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
				// An entry whose size is unknown (-1) counts as 0.
				size += Math.max(0, entry.getSize());
			}
		}
		checkSpace(size);
		long[] done = {0, size, 0};
		try (ZipInputStream zip = openZip(uri)) {
			for (ZipEntry entry; (entry = nextEntry(zip)) != null;) {
				if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
					// The zip stream ends each read at the end of the current entry, so copy takes
					// just that entry and leaves the stream open.
					copy(zip, new File(target, entry.getName().substring(folder.length())), done);
				}
			}
		}
		String name = displayName(uri);
		// The suffix is matched without case: "Fallout2.ZIP" gives "Fallout2".
		return name.toLowerCase(Locale.ROOT).endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
	}

	private ZipInputStream openZip(Uri uri) throws IOException {
		InputStream input = getContentResolver().openInputStream(uri);
		if (input == null) {
			throw new IOException("not opened");
		}
		return new ZipInputStream(input);
	}

	// The next entry; an encrypted or broken archive is a failure that is told.
	private static ZipEntry nextEntry(ZipInputStream zip) throws IOException {
		try {
			return zip.getNextEntry();
		} catch (ZipException e) {
			String text = e.getMessage();
			// An error whose message mentions encryption is told as encrypted; any other, and a
			// cut-off archive, as corrupt.
			throw new Failure(text != null && text.contains("encrypted") ? R.string.import_encrypted
					: R.string.import_corrupt);
		} catch (java.io.EOFException e) {
			throw new Failure(R.string.import_corrupt);
		}
	}

	// The one folder among the paths that holds a game.
	private static String gameFolder(Iterable<String> paths) throws Failure {
		List<String> folders = GameImport.gameFolders(paths);
		if (folders.size() != 1) {
			// None found or more than one fails, with the count as the text's argument.
			throw new Failure(folders.isEmpty() ? R.string.import_not_found : R.string.import_several,
					folders.size());
		}
		return folders.get(0);
	}

	private void checkSpace(long size) throws Failure {
		File folder = game.folder.getParentFile();
		long free = folder.getUsableSpace();
		if (free < size) {
			// The text tells the shortfall: 500 MB needed with 300 MB free tells 200 MB.
			throw new Failure(R.string.import_no_space, Formatter.formatShortFileSize(this, size - free));
		}
	}

	// Copies a stream into a file, telling the progress of the whole copy: done holds the bytes
	// copied, the bytes in all, and the time of the last update.
	private void copy(InputStream input, File target, long[] done) throws IOException {
		File parent = target.getParentFile();
		// Folders are made from the files' paths, since folder entries and folders themselves are
		// never copied.
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("no folder: " + parent.getName());
		}
		byte[] buffer = new byte[1 << 16];
		try (OutputStream output = new FileOutputStream(target)) {
			for (int read; (read = input.read(buffer)) > 0;) {
				output.write(buffer, 0, read);
				done[0] += read;
				long now = System.currentTimeMillis();
				// The screen is updated at most every 100 ms, and once more when the total is
				// reached so it ends full.
				if (now - done[2] >= 100 || done[0] >= done[1]) {
					done[2] = now;
					// Taken now because done[0] keeps growing before the UI thread runs.
					long copied = done[0];
					runOnUiThread(() -> showCopied(copied, done[1]));
				}
			}
		} catch (IOException e) {
			// A failed write with no space left is told as out of space; other errors go on as
			// they are.
			if (parent.getUsableSpace() == 0) {
				throw new Failure(R.string.import_no_space_left);
			}
			throw e;
		}
	}

	private void showCopied(long copied, long size) {
		message.setText(R.string.import_copying);
		progress.setIndeterminate(false);
		// A total of 0 shows a full bar.
		progress.setFraction(size > 0 ? (float) copied / size : 1);
		progressText.setVisibility(View.VISIBLE);
		progressText.setText(getString(R.string.import_progress, Formatter.formatShortFileSize(this, copied),
				Formatter.formatShortFileSize(this, size)));
	}

	private String displayName(Uri uri) {
		try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
				(Bundle) null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no name", e);
		}
		// When the provider gives no name, the last part of the uri's path is used, or "" when
		// there is none.
		String name = uri.getLastPathSegment();
		return name != null ? new File(name).getName() : "";
	}

	// Saves export

	private void exportSaves() {
		int saves = GameSaves.installedSaves(game.folder).size();
		if (saves == 0) {
			showFailure(new Failure(R.string.saves_export_none));
			return;
		}
		show(R.string.games_export_saves, getString(R.string.saves_export_first), null);
		// The suggested name is formatted with the game's id.
		start(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("application/zip").putExtra(Intent.EXTRA_TITLE, getString(R.string.saves_export_name,
						game.id)), EXPORT);
	}

	// Writes the installed saves into the zip, by their paths in the game's folder.
	private void writeSaves(Uri uri) {
		showProgress(R.string.saves_exporting);
		new Thread(() -> {
			// Listed again on the worker thread; this list gives the count on the final screen.
			List<File> saves = GameSaves.installedSaves(game.folder);
			Failure failure = null;
			try (ZipOutputStream zip = new ZipOutputStream(getContentResolver().openOutputStream(uri))) {
				// Entry names are paths in the game's folder, e.g. its
				// data/savegame/slot01/save.dat becomes "data/savegame/slot01/save.dat".
				String base = game.folder.getPath() + "/";
				for (File slot : saves) {
					// Only the files directly in each slot are written; folders inside a slot are
					// skipped.
					File[] files = slot.listFiles(File::isFile);
					if (files == null) {
						throw new IOException("not listed: " + slot.getName());
					}
					for (File file : files) {
						zip.putNextEntry(new ZipEntry(file.getPath().substring(base.length())));
						Files.copy(file.toPath(), zip);
						zip.closeEntry();
					}
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "saves not exported", e);
				failure = new Failure(R.string.import_failed);
			}
			Failure result = failure;
			runOnUiThread(() -> {
				if (result != null) {
					showFailure(result);
					return;
				}
				show(R.string.games_export_saves, getResources().getQuantityString(R.plurals.games_saves,
						saves.size(), saves.size()), getString(R.string.saves_exported));
				showButton(primary, R.string.games_ok, this::finish);
			});
		}, "saves-export").start();
	}
}
