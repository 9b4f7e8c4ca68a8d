/*
 * Lists the installed games, shows a card and a details page for the selected one, and runs
 * actions on it: play, add, delete, rename, replace files and move its folder between an open and
 * a hidden location. reload fetches the game list on a worker thread, then each game's statistics,
 * then folder sizes, and posts every result to the UI thread. There, refresh rebinds the list,
 * card and details from the infos and stats fields. selectedId, busy and details are state shared
 * by all bindings and actions, and busy blocks back navigation and some actions while a worker
 * thread runs. Every dialog goes through showDialog, which keeps at most one open in the dialog
 * field.
 */
package com.lanrazo.fallout2ce;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GamesActivity extends Activity {

	private static final String TAG = "GamesActivity";

	// Id of the game this list was opened from, if any.
	static final String FROM_GAME = "from_game";

	// Id of a game whose failure is reported when the list opens.
	static final String FAILED = "failed";

	// Button styles.
	private static final int STYLE_NORMAL = 0;
	private static final int STYLE_PRIMARY = 1;
	private static final int STYLE_DANGER = 2;

	// Dimensions of a game card, in density-independent pixels.
	private static final int CARD_BORDER_DP = 1;
	private static final int CARD_RADIUS_DP = 10;
	/**
	 * On phones this is the top margin of the actions row and the inset of the labels laid over
	 * the cover art.
	 */
	private static final int CARD_PADDING_DP = 8;

	// What is in a game card's statistics has to be read from disk, so it is
	// found in background.
	private static final class Stats {
		int saves; // installed saves
		long size = -1; // disk footprint of the game folder, -1 until known
		String language; // language of the game
		List<String> mods = new ArrayList<>(); // entries in `mods`
		/**
		 * The keys read from it are "place" and "version", and either may be missing.
		 */
		Map<String, String> card = new HashMap<>(); // values of the game's card
		/**
		 * Decoded at roughly 1280 px wide. The thumbnail is scaled from this bitmap, so both are
		 * null when the game has no card picture.
		 */
		Bitmap picture; // cover art
		Bitmap thumbnail; // small thumbnail for game lists
	}

	// A dialog button.
	static final class Action {
		final String label;
		final int style;
		/**
		 * May be null; the button then only closes the dialog.
		 */
		final Runnable run;
		Action(String label, int style, Runnable run) {
			this.label = label;
			this.style = style;
			this.run = run;
		}
	}

	/**
	 * Replaced as a whole on the UI thread by reload and never changed in place, so the worker's
	 * snapshot stays intact.
	 */
	private List<Games.Info> infos = new ArrayList<>();
	/**
	 * Keyed by game id and written only on the UI thread. Entries survive reloads until they are
	 * recomputed, and delete removes the entry of a deleted game.
	 */
	private final Map<String, Stats> stats = new HashMap<>();

	private String fromGame; // the game where this activity began
	/**
	 * May hold an id that no longer exists; reload then falls back to the first game.
	 */
	private String selectedId; // the game the view shows
	private String failedId; // the game whose failure is still to be reported
	private boolean busy; // an action is in progress
	private boolean details; // the details page is shown

	private boolean tablet; // the activity runs on a large screen
	private boolean cardLaidOut; // the game's card is laid out for the device's form
	private Typeface font; // UI font of the active game

	private LinearLayout list; // list of installed games
	private ImageButton back; // returns from the details page

	private Dialog dialog; // visible dialog window
	private boolean dialogCancelable; // dialog can be closed outside of the panel

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games);

		// The game the list was opened from starts selected. Both ids are null when the list was
		// opened some other way.
		selectedId = fromGame = getIntent().getStringExtra(FROM_GAME);
		// Fixed for the activity's lifetime: 500 dp of smallest width or more selects the
		// large-screen layout everywhere.
		tablet = getResources().getConfiguration().smallestScreenWidthDp >= 500;
		File folder;
		try {
			// The current game's folder only chooses the UI font; null is passed on when no game
			// is current.
			folder = Games.current(this).folder;
		} catch (IOException e) {
			Log.w(TAG, "no game played", e);
			folder = null;
		}
		font = UiFont.typeface(this, folder);

		list = findViewById(R.id.games_list);
		back = findViewById(R.id.games_back);
		back.setOnClickListener(view -> onBackPressed());
		findViewById(R.id.games_add).setOnClickListener(view -> showAdd());
		findViewById(R.id.games_location).setOnClickListener(view -> showLocation());
		findViewById(R.id.games_play).setOnClickListener(view -> play());
		findViewById(R.id.games_delete).setOnClickListener(view -> confirmDelete());
		findViewById(R.id.games_details).setOnClickListener(view -> showDetails(true));
		findViewById(R.id.games_rename).setOnClickListener(view -> showRename());
		findViewById(R.id.games_replace).setOnClickListener(view -> replaceFiles());

		layoutWindow();
		UiFont.apply(findViewById(R.id.games_root), font);
		centerAddButton();
		ButtonRow.fit(findViewById(R.id.games_actions), dp(24));
		ButtonRow.fit(findViewById(R.id.games_details_actions), dp(24));
		// Clipping to the outline lets a rounded outline cut the image corners; on phones
		// layoutCard installs its own outline provider for the cover.
		findViewById(R.id.games_cover).setClipToOutline(true);
		findViewById(R.id.games_details_picture).setClipToOutline(true);
		// The details picture is refitted whenever the left panel is laid out.
		findViewById(R.id.games_details_left).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or,
				ob) -> v.post(this::fitDetailsPicture));

		// The failure is reported only on the first creation, not after the
		// activity is recreated.
		String failed = getIntent().getStringExtra(FAILED);
		if (failed != null && savedInstanceState == null) {
			// The failed game is selected so the card shows it. reload then shows the notice once
			// and clears failedId.
			selectedId = failed;
			failedId = failed;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so games added, replaced or moved in another activity appear on
		// return.
		reload();
	}

	@Override
	protected void onDestroy() {
		Dialog dialog = this.dialog;
		if (dialog != null) {
			// The open dialog is dismissed so its window is not left attached to a destroyed
			// activity.
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (busy) { // an action is running
			return;
		}
		if (details) {
			showDetails(false);
		} else {
			super.onBackPressed(); // returns to the game or closes the list
		}
	}

	// Layout

	// Sizes the UI for a smartphone or a large screen.
	private void layoutWindow() {
		// placeWindow is passed to SafeArea.apply as a callback; on phones it returns at once.
		SafeArea.apply(getWindow(), findViewById(R.id.games_root), false, this::placeWindow);
		View window = findViewById(R.id.games_window);
		if (!tablet) {
			// The back button overlaps the end of the window, so the window is
			// padded there.
			window.setPaddingRelative(dp(10), dp(10), dp(10 + 62), dp(10));
			return;
		}
		placeWindow();
		// Only a change of width or height re-places the panel, and the post defers it until after
		// the layout pass, so safeArea reads the new size.
		findViewById(R.id.games_root).addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
			if (r - l != or - ol || b - t != ob - ot) {
				view.post(this::placeWindow);
			}
		});
		// From here on, large screens only: a framed, padded panel with wider left panels and
		// larger action text.
		window.setBackgroundResource(R.drawable.import_panel);
		window.setPadding(dp(14), dp(14), dp(14), dp(14));
		// The left panels have a fixed width.
		setWidth(R.id.games_left, 384);
		setWidth(R.id.games_details_left, 384);
		// Action buttons of a large screen are bigger.
		setHeight(R.id.games_bottom, 52);
		setHeight(R.id.games_actions, 52);
		((TextView) findViewById(R.id.games_add)).setTextSize(18);
		((TextView) findViewById(R.id.games_play)).setTextSize(18);
		((TextView) findViewById(R.id.games_name)).setTextSize(24);
	}

	// Centers the panel in the safe area and places the back button 12dp to the
	// right of it.
	private void placeWindow() {
		if (!tablet) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int[] area = safeArea();
		// Sizes are converted to dp so the constants below are density independent; dp() converts
		// back to pixels.
		int width = Math.round(area[0] / density);
		int height = Math.round(area[1] / density);
		// Example: an area of 1280x800 dp gives a panel of 896x680, left 192 and top 60.
		// 192+896+88 = 1176 fits, so the back button goes at 1100. With a width of 1000 the panel
		// is 888 wide and left is 56, but 56+888+88 = 1032 > 1000. The width then drops to 912 and
		// left becomes 24.
		int panelWidth = Math.min(896, width - 48 - 64);
		int panelHeight = Math.min(680, height - 48);
		int left = (width - panelWidth) / 2;
		// Moves the panel left if there is no room for the back button right of it.
		if (left + panelWidth + 44 + 44 > width) {
			width -= 44 + 44;
			left = width - panelWidth;
		}
		int top = (height - panelHeight) / 2;
		View window = findViewById(R.id.games_window);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(panelWidth), dp(panelHeight),
				Gravity.TOP | Gravity.START);
		params.leftMargin = dp(left);
		params.topMargin = dp(top);
		window.setLayoutParams(params);
		params = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP | Gravity.START);
		params.leftMargin = dp(left + panelWidth + 12);
		params.topMargin = dp(top);
		back.setLayoutParams(params);
	}

	// Returns the size of the root view inside its padding, using the screen
	// size if the root is not laid out yet.
	private int[] safeArea() {
		View root = findViewById(R.id.games_root);
		// Before the first layout the root has zero size, so the full display size stands in; the
		// root's padding is subtracted either way.
		boolean laidOut = root.getWidth() > 0 && root.getHeight() > 0;
		int width = laidOut ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = laidOut ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
		return new int[] { width - root.getPaddingLeft() - root.getPaddingRight(),
				height - root.getPaddingTop() - root.getPaddingBottom() };
	}

	// Centers icon and label of the add button together with equal padding.
	private void centerAddButton() {
		Button button = findViewById(R.id.games_add);
		button.setCompoundDrawablePadding(dp(10));
		button.setSingleLine(true);
		button.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			Drawable icon = button.getCompoundDrawablesRelative()[0];
			// Splits the free width evenly between start and end padding. Example: a 300 px button
			// with 120 px of text, a 48 px icon and 30 px drawable padding leaves (300-198)/2 =
			// 51, minus 1, so 50 px on each side. The value is clamped at 0 when the content is
			// wider than the button.
			int move = Math.max(0, (int) Math.floor((r - l - (button.getPaint().measureText(button.getText()
					.toString()) + (icon == null ? 0 : icon.getIntrinsicWidth() + button
					.getCompoundDrawablePadding()))) / 2) - 1);
			// Setting the padding requests a new layout, which runs this listener again; with an
			// unchanged value the loop stops.
			if (move != button.getPaddingStart()) { // avoids layout cycles
				button.setPaddingRelative(move, 0, move, 0);
			}
		});
	}

	// Loads the list of games in background, then the statistics of each game,
	// the selected one first, and at last the folder sizes.
	private void reload() {
		new Thread(() -> {
			List<Games.Info> infos;
			try {
				Games.tidy(this);
				infos = Games.list(this);
			} catch (IOException e) {
				Log.w(TAG, "no list of games", e);
				// A failed listing counts as no games, which sends the user to the import below.
				infos = new ArrayList<>();
			}
			final List<Games.Info> loaded = infos;
			runOnUiThread(() -> {
				this.infos = loaded;
				if (loaded.isEmpty()) { // Opens the import if there is no game.
					startActivity(new Intent(this, ImportActivity.class));
					// Finishes this activity and those below it in the task with the same
					// affinity, so the import stands alone.
					finishAffinity();
					return;
				}
				// Covers a null id, a deleted game and an id that was never in the list.
				if (find(selectedId) == null) {
					selectedId = this.infos.get(0).game.id;
				}
				refresh();
				if (failedId != null) {
					showFailed(failedId);
					// Cleared so later reloads, which run on every resume, do not report the
					// failure again.
					failedId = null;
				}
			});
			// The selected game gets its statistics first.
			List<Games.Info> ordered = new ArrayList<>(loaded);
			// A snapshot of the selection when loading began; selecting another game meanwhile
			// does not change the order.
			String selectedId = this.selectedId;
			for (int i = 0; i < ordered.size(); i++) {
				if (ordered.get(i).game.id.equals(selectedId)) {
					// Moves the selected game to the front and keeps the others in their order.
					ordered.add(0, ordered.remove(i));
					break;
				}
			}
			// Parallel to ordered by index, so the size pass can find each game's Stats object.
			List<Stats> detailed = new ArrayList<>();
			for (Games.Info info : ordered) {
				Stats stats = computeStats(info);
				detailed.add(stats);
				// Each game's statistics are published as soon as they are computed, so cards and
				// rows fill in one by one.
				runOnUiThread(() -> {
					this.stats.put(info.game.id, stats);
					refresh();
				});
			}
			// Folder sizes come in a second pass, after every game has its other statistics. Until
			// then size stays -1 and the texts leave it out.
			for (int i = 0; i < ordered.size(); i++) {
				Stats stats = detailed.get(i);
				File folder = ordered.get(i).game.folder;
				long size = size(folder);
				runOnUiThread(() -> {
					// Mutates the Stats object already stored in the map, on the UI thread where
					// it is read.
					stats.size = size;
					refresh();
				});
			}
		}, "games-load").start();
	}

	// Reads the statistics of one game folder, except its size.
	private Stats computeStats(Games.Info info) {
		Stats stats = new Stats();
		File folder = info.game.folder;
		stats.saves = GameSaves.installedSaves(folder).size();
		try {
			// The language comes from the "language" key of the "system" section in the config
			// file. A missing file, a read failure or an empty value falls back to "english".
			File ini = GameFiles.configFile(folder);
			stats.language = ini.isFile() ? GameSaves.configValue(GameFiles.readText(ini), "system",
					"language") : null;
		} catch (IOException e) {
			stats.language = null;
		}
		if (stats.language == null || stats.language.isEmpty()) {
			stats.language = "english";
		}
		// listFiles returns null when mods is not a readable directory; the mods list then stays
		// empty.
		File[] tree = new File(folder, "mods").listFiles();
		if (tree != null) {
			for (File file : tree) {
				String name = file.getName();
				// Subfolders and files ending in ".dat", in any letter case, count as mods.
				if (file.isDirectory() || name.toLowerCase(Locale.ROOT).endsWith(".dat")) {
					stats.mods.add(name);
				}
			}
			Collections.sort(stats.mods, String.CASE_INSENSITIVE_ORDER);
		}
		stats.card = Games.card(info.game);
		File picture = Games.cardPicture(info.game);
		if (picture.isFile()) {
			// The picture is decoded to roughly 1280 px wide, and the list thumbnail is scaled
			// from that bitmap to at most 320 px.
			stats.picture = decode(picture, 1280);
			stats.thumbnail = thumbnail(stats.picture, 320);
		}
		return stats;
	}

	// Decodes a picture, halving it while it stays at least the given width.
	private static Bitmap decode(File file, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		BitmapFactory.Options scaled = new BitmapFactory.Options();
		scaled.inSampleSize = 1;
		// Example: 5000 px wide with a target of 1280 gives 5000/2 = 2500 ≥ 1280, so the sample
		// size is 2. Then 5000/4 = 1250 < 1280 stops the loop, and the bitmap is about 2500 px
		// wide. When the bounds cannot be read, outWidth is not positive and the loop stops at 1.
		// decodeFile returns null for a file it cannot decode.
		while (options.outWidth / (scaled.inSampleSize * 2) >= width) {
			scaled.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getPath(), scaled);
	}

	// Scales a picture down to the given width, keeping its aspect ratio.
	private static Bitmap thumbnail(Bitmap source, int width) {
		// A null picture passes through, and so does one already no wider than the target; nothing
		// is upscaled.
		if (source == null || source.getWidth() <= width) {
			return source;
		}
		// Example: 1280x720 at width 320 gives a height of round(720*320/1280) = 180. The max
		// keeps very wide images at least 1 px tall.
		return Bitmap.createScaledBitmap(source, width, Math.max(1, Math.round((float) source.getHeight()
				* width / source.getWidth())), true);
	}

	// Size of a game folder.
	private static long size(File folder) {
		return FileTree.size(folder);
	}

	/**
	 * Linear search over the loaded list. A null id matches nothing, because equals(null) is
	 * false.
	 */
	private Games.Info find(String id) {
		for (Games.Info info : infos) {
			if (info.game.id.equals(id)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Rebinds all visible views from the current state and runs after every state change.
	 */
	private void refresh() {
		layoutCard();
		bindList();
		bindCard();
		if (details) {
			bindDetails();
		}
		// Back is shown on the details page, or on the list when the activity was opened from a
		// game.
		back.setVisibility(details || fromGame != null ? View.VISIBLE : View.GONE);
	}

	// Game card layouts are laid out for phones and changed at run time for
	// large screens. Cover art is 4:3 on large screens, and labels are placed
	// over it on phones.
	private void layoutCard() {
		// Runs only once; later calls would remove and add the same views again.
		if (cardLaidOut) {
			return;
		}
		cardLaidOut = true;
		FrameLayout cover = findViewById(R.id.games_cover);
		TextView name = findViewById(R.id.games_name);
		LinearLayout info = findViewById(R.id.games_info);
		View shadowTop = findViewById(R.id.games_shade_top);
		View shadowBottom = findViewById(R.id.games_shade_bottom);
		if (tablet) {
			shadowTop.setVisibility(View.GONE);
			shadowBottom.setVisibility(View.GONE);
			View card = findViewById(R.id.games_card);
			// The card has no width until it is laid out, hence the post. Example: 400 px of inner
			// width gives a 300 px tall cover.
			card.post(() -> {
				int width = card.getWidth() - card.getPaddingLeft() - card.getPaddingRight();
				cover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						width * 3 / 4));
				View spare = findViewById(R.id.games_spare);
				spare.setVisibility(View.VISIBLE);
				// The spare view takes weight 1 and absorbs the height left under the card
				// content.
				spare.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			});
			((LinearLayout.LayoutParams) name.getLayoutParams()).topMargin = dp(10);
			// Clears the text shadow, which is only needed over the art on phones.
			name.setShadowLayer(0, 0, 0, 0);
			((TextView) findViewById(R.id.games_last)).setTextColor(getColor(R.color.import_text));
			((TextView) findViewById(R.id.games_last)).setTextSize(16);
			for (int id : new int[] { R.id.games_stats, R.id.games_mods }) {
				((TextView) findViewById(id)).setTextColor(getColor(R.color.import_text_dim));
				((TextView) findViewById(id)).setTextSize(14);
			}
			return;
		}
		// The name already sits inside the cover, so the phone layout has been applied.
		if (name.getParent() == cover) {
			return;
		}
		// Cover art extends 7dp outside the card at the top and the sides.
		int bleed = dp(7);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
		params.setMargins(-bleed, -bleed, -bleed, 0);
		cover.setLayoutParams(params);
		((ViewGroup) cover.getParent()).setClipToPadding(false);
		// Only the top corners are rounded; the outline reaches below the view.
		cover.setBackgroundColor(Color.BLACK);
		// Without foreground or padding, the art fills the cover up to its rounded top edge.
		cover.setForeground(null);
		cover.setPadding(0, 0, 0, 0);
		float r = dp(9);
		cover.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View v, Outline outline) {
				outline.setRoundRect(0, 0, v.getWidth(), v.getHeight() + Math.round(r), r);
			}
		});
		((LinearLayout.LayoutParams) findViewById(R.id.games_actions).getLayoutParams())
				.topMargin = dp(CARD_PADDING_DP);
		// Labels are placed over art.
		((ViewGroup) name.getParent()).removeView(name);
		((ViewGroup) info.getParent()).removeView(info);
		// The name is pinned to the top of the cover and the info block to its bottom, both 12 dp
		// from the sides.
		FrameLayout.LayoutParams layer = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		layer.setMargins(dp(12), dp(CARD_PADDING_DP), dp(12), 0);
		cover.addView(name, layer);
		layer = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		layer.setMargins(dp(12), 0, dp(12), dp(CARD_PADDING_DP + 1));
		cover.addView(info, layer);
	}

	private void bindList() {
		// Every refresh inflates all rows again from infos and stats.
		list.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (Games.Info info : infos) {
			View row = inflater.inflate(R.layout.row_game, list, false);
			boolean selected = info.game.id.equals(selectedId);
			row.setSelected(selected);
			TextView name = row.findViewById(R.id.game_name);
			name.setText(Games.displayName(this, info));
			name.setTextColor(getColor(selected ? R.color.import_accent : R.color.import_text));
			((TextView) row.findViewById(R.id.game_when)).setText(whenPlayed(info));
			// Marks the game this list was opened from.
			row.findViewById(R.id.game_badge).setVisibility(info.game.id.equals(fromGame)
					? View.VISIBLE : View.GONE);
			Stats stats = this.stats.get(info.game.id);
			CoverImageView thumb = row.findViewById(R.id.game_thumb);
			thumb.setAlwaysFill(true);
			row.findViewById(R.id.game_thumb_frame).setClipToOutline(true);
			Bitmap picture = stats != null ? stats.thumbnail : null;
			thumb.setImageBitmap(picture);
			// The placeholder appears only once stats are known and there is no thumbnail. While
			// stats load, neither the image nor the placeholder shows.
			row.findViewById(R.id.game_no_thumb).setVisibility(stats != null && picture == null
					? View.VISIBLE : View.GONE);
			if (tablet) {
				row.getLayoutParams().height = dp(80);
				View frame = row.findViewById(R.id.game_thumb_frame);
				frame.getLayoutParams().width = dp(104);
				frame.getLayoutParams().height = dp(65);
				name.setTextSize(16);
				((TextView) row.findViewById(R.id.game_when)).setTextSize(14);
			}
			// Selecting a row rebuilds the whole list, the card and the open details page.
			row.setOnClickListener(view -> {
				selectedId = info.game.id;
				refresh();
			});
			UiFont.apply(row, font);
			list.addView(row);
		}
	}

	private void bindCard() {
		Games.Info info = find(selectedId);
		// selectedId may not match a game before the first reload completes.
		if (info == null) {
			return;
		}
		Stats stats = this.stats.get(info.game.id);
		ImageView picture = findViewById(R.id.games_picture);
		Bitmap bitmap = stats != null ? stats.picture : null;
		picture.setImageBitmap(bitmap);
		findViewById(R.id.games_no_picture).setVisibility(stats != null && bitmap == null
				? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.games_name)).setText(Games.displayName(this, info));
		TextView last = findViewById(R.id.games_last);
		TextView lines = findViewById(R.id.games_stats);
		TextView mods = findViewById(R.id.games_mods);
		// Until stats arrive, all texts are cleared; the name is already set above.
		if (stats == null) {
			last.setText(null);
			lines.setText(null);
			mods.setText(null);
			return;
		}
		String place = stats.card.get("place");
		// With no saves, the "no saves" text wins. Otherwise the last place is shown if it is
		// non-empty, or nothing at all.
		last.setText(stats.saves == 0 ? getString(R.string.games_no_saves) : place == null
				|| place.isEmpty() ? null : getString(R.string.games_last_save, place));
		// A null or empty text hides the line, so it takes no space on the card.
		last.setVisibility(last.getText() == null || last.getText().length() == 0 ? View.GONE
				: View.VISIBLE);
		lines.setText(statsText(stats));
		mods.setText(modsText(stats.mods));
	}

	private String statsText(Stats stats) {
		// Joins up to three parts with a middle dot. The save count is left out at zero and the
		// size while it is -1. The language is always present.
		List<String> lines = new ArrayList<>();
		if (stats.saves > 0) {
			lines.add(getResources().getQuantityString(R.plurals.games_saves, stats.saves,
					stats.saves));
		}
		if (stats.size >= 0) {
			lines.add(Formatter.formatShortFileSize(this, stats.size));
		}
		lines.add(ImportActivity.languageName(stats.language));
		return String.join(" \u00b7 ", lines);
	}

	private String modsText(List<String> mods) {
		if (mods.isEmpty()) {
			return getString(R.string.games_mods_none);
		}
		// With three mods, the first name is shown with the count of the others, 2.
		if (mods.size() == 1) {
			return getString(R.string.games_mods_one, mods.get(0));
		}
		return getString(R.string.games_mods_more, mods.get(0), mods.size() - 1);
	}

	private String whenPlayed(Games.Info info) {
		// A time of zero or less means the game was never played.
		if (info.played <= 0) {
			return getString(R.string.games_never_played);
		}
		String time = DateFormat.getTimeFormat(this).format(new Date(info.played));
		if (DateUtils.isToday(info.played)) {
			return getString(R.string.games_played_today, time);
		}
		// If the time plus one day falls on today, the game was played yesterday.
		if (DateUtils.isToday(info.played + DateUtils.DAY_IN_MILLIS)) {
			return getString(R.string.games_played_yesterday, time);
		}
		// Day and month, without the year.
		return DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMM"),
				info.played).toString();
	}

	// Details page

	// Switches between the game list and the details page.
	private void showDetails(boolean details) {
		// refresh binds the details page only while this flag is set.
		this.details = details;
		findViewById(R.id.games_page).setVisibility(details ? View.GONE : View.VISIBLE);
		findViewById(R.id.games_details_page).setVisibility(details ? View.VISIBLE : View.GONE);
		refresh();
	}

	private void bindDetails() {
		Games.Info info = find(selectedId);
		// The game vanished, for example after a reload. Switching back to the list ends the
		// recursion, because refresh skips bindDetails once details is false.
		if (info == null) {
			showDetails(false);
			return;
		}
		Stats stats = this.stats.get(info.game.id);
		ImageView picture = findViewById(R.id.games_details_picture);
		picture.setImageBitmap(stats != null ? stats.picture : null);
		picture.setVisibility(stats != null && stats.picture != null ? View.VISIBLE : View.GONE);
		// Posted so the picture is fitted after its new drawable is laid out.
		picture.post(this::fitDetailsPicture);
		((TextView) findViewById(R.id.games_details_name)).setText(Games.displayName(this, info));
		String version = stats != null ? stats.card.get("version") : null;
		TextView versionView = findViewById(R.id.games_details_version);
		versionView.setText(version);
		versionView.setVisibility(version != null && !version.isEmpty() ? View.VISIBLE : View.GONE);
		LinearLayout side = findViewById(R.id.games_details_info);
		side.removeAllViews();
		if (stats != null) {
			addRow(side, R.string.games_label_saves, Integer.toString(stats.saves));
			// An ellipsis stands in while the size is still -1.
			addRow(side, R.string.games_label_size, stats.size >= 0
					? Formatter.formatShortFileSize(this, stats.size) : "\u2026");
			addRow(side, R.string.games_label_language, ImportActivity.languageName(stats.language));
		}
		// A time of zero or less means the date the game was added is unknown, so no row is shown.
		if (info.added > 0) {
			addRow(side, R.string.games_label_added, java.text.DateFormat
					.getDateInstance(java.text.DateFormat.LONG).format(new Date(info.added)));
		}
		addRow(side, R.string.games_label_played, whenPlayed(info));
		// When folders cannot be opened, both the folder row and the location button are hidden.
		boolean canOpen = Games.canOpen(this);
		if (canOpen) {
			addRow(side, R.string.games_label_folder, getString(info.open
					? R.string.games_folder_open_short : R.string.games_folder_hidden_short));
		}
		Button location = findViewById(R.id.games_location);
		location.setVisibility(canOpen ? View.VISIBLE : View.GONE);
		// The button names the opposite of the folder's current state.
		location.setText(info.open ? R.string.games_folder_make_hidden
				: R.string.games_folder_make_open);
		if (stats != null && !stats.mods.isEmpty()) {
			TextView title = text(getString(R.string.games_mods_title, stats.mods.size()), 13,
					R.color.import_accent);
			title.setPadding(0, dp(8), 0, dp(2));
			side.addView(title);
			for (String mod : stats.mods) {
				side.addView(text(mod, 12, R.color.import_text));
			}
		}
		// Applied again because the rows above were just created with new views.
		UiFont.apply(findViewById(R.id.games_details_page), font);
	}

	// Scales the details picture to the largest size that fits the left panel
	// under the name and version, keeping its aspect ratio.
	private void fitDetailsPicture() {
		View left = findViewById(R.id.games_details_left);
		ImageView picture = findViewById(R.id.games_details_picture);
		TextView name = findViewById(R.id.games_details_name);
		TextView version = findViewById(R.id.games_details_version);
		int width = left.getWidth() - left.getPaddingLeft() - left.getPaddingRight();
		int height = left.getHeight() - left.getPaddingTop() - left.getPaddingBottom()
				- name.getHeight() - ((LinearLayout.LayoutParams) name.getLayoutParams()).topMargin
				- (version.getVisibility() == View.VISIBLE ? version.getHeight() : 0);
		Drawable art = picture.getDrawable();
		// Does nothing before layout or without usable art, and keeps the previous size.
		if (width <= 0 || height <= 0 || art == null || art.getIntrinsicWidth() <= 0
				|| art.getIntrinsicHeight() <= 0) {
			return;
		}
		int padding = picture.getPaddingLeft() + picture.getPaddingRight();
		// Example: a 360x300 px area with no padding and 1280x720 art gives scale min(0.28125,
		// 0.4167) = 0.28125, so the picture becomes 360x203.
		float scale = Math.min((float) (width - padding) / art.getIntrinsicWidth(), (float) (height
				- padding) / art.getIntrinsicHeight());
		int w = Math.round(art.getIntrinsicWidth() * scale) + padding;
		int h = Math.round(art.getIntrinsicHeight() * scale) + padding;
		ViewGroup.LayoutParams params = picture.getLayoutParams();
		// Only a real change is applied. Setting the params relays out the left panel, whose
		// layout listener calls this method again.
		if (params.width != w || params.height != h) {
			params.width = w;
			params.height = h;
			picture.setLayoutParams(params);
		}
	}

	private void addRow(LinearLayout side, int label, String value) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The label takes weight 1, which pushes the value to the end of the row.
		row.addView(text(getString(label), 13, R.color.import_text_dim), new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView valueView = text(value, 13, R.color.import_text);
		valueView.setGravity(Gravity.END);
		row.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		side.addView(row);
	}

	private TextView text(String value, int sp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		// Large screens get text 2 sp larger than the requested size.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? sp + 2 : sp);
		view.setTextColor(getColor(color));
		view.setPadding(0, dp(2), 0, dp(2));
		view.setTypeface(font);
		return view;
	}

	// Actions

	private void play() {
		Games.Info info = find(selectedId);
		if (info == null || busy) {
			return;
		}
		// The game already running is resumed simply by closing this list.
		if (info.game.id.equals(fromGame)) {
			finish(); // the same game keeps running
			return;
		}
		busy = true;
		new Thread(() -> {
			// The running game is closed first; only if that succeeds is the current game
			// switched.
			boolean ready = GameProcess.close(this);
			if (ready) {
				try {
					Games.setCurrent(this, info.game.id);
				} catch (IOException e) {
					Log.w(TAG, "game not chosen", e);
					ready = false;
				}
				Games.startingMark(this).delete();
			}
			final boolean started = ready;
			runOnUiThread(() -> {
				busy = false;
				if (!started) {
					showNotice(getString(R.string.games_failed_action), null);
					return;
				}
				startActivity(new Intent(this, MainActivity.class));
				// Clears this task's stack down to the game, so back does not return to the list.
				finishAffinity();
			});
		}, "games-play").start();
	}

	private void showAdd() {
		showDialog(getString(R.string.games_add), getString(R.string.games_add_text),
				getString(R.string.games_add_note), true, null,
				new Action(getString(R.string.import_choose_folder), STYLE_PRIMARY,
						() -> add("folder")),
				new Action(getString(R.string.import_choose_archive), STYLE_PRIMARY,
						() -> add("archive")));
	}

	// Creates a new game and opens the import for it.
	private void add(String pick) {
		try {
			Games.Game game = Games.create(this);
			// The new game's id goes with the request, along with whether to pick a folder or an
			// archive.
			startActivity(new Intent(this, ImportActivity.class).putExtra("game",
					game.id).putExtra("add", true).putExtra("pick", pick));
		} catch (IOException e) {
			Log.w(TAG, "no new game", e);
			showNotice(getString(R.string.games_failed_action), null);
		}
	}

	private void confirmDelete() {
		Games.Info info = find(selectedId);
		if (info == null) {
			return;
		}
		Stats stats = this.stats.get(info.game.id);
		// When stats are not known yet, the message shows 0 saves and a size of "?".
		int saves = stats != null ? stats.saves : 0;
		String size = stats != null && stats.size >= 0 ? Formatter.formatShortFileSize(this,
				stats.size) : "?";
		String message = getString(R.string.games_delete_text, size, getResources()
				.getQuantityString(R.plurals.games_saves, saves, saves));
		List<Action> actions = new ArrayList<>();
		// A null action only closes the dialog.
		actions.add(new Action(getString(R.string.games_cancel), STYLE_NORMAL, null));
		if (saves > 0) {
			// Opens the import activity in its saves export mode.
			actions.add(new Action(getString(R.string.games_export_saves), STYLE_NORMAL,
					() -> startActivity(new Intent(this, ImportActivity.class).putExtra(
							"game", info.game.id).putExtra("mode",
							"saves_export"))));
		}
		actions.add(new Action(getString(R.string.games_delete), STYLE_DANGER, () -> delete(info)));
		showDialog(getString(R.string.games_delete_title, Games.displayName(this, info)), message,
				saves > 0 ? getString(R.string.games_delete_note) : null, false, null,
				actions.toArray(new Action[0]));
	}

	private void delete(Games.Info info) {
		busy = true;
		new Thread(() -> {
			boolean deleted = false;
			boolean current;
			try {
				// Whether the game to delete is the one currently played; a read failure counts as
				// not current.
				current = info.game.id.equals(Games.current(this).id);
			} catch (IOException e) {
				Log.w(TAG, "no game played", e);
				current = false;
			}
			try {
				// The current game is closed before it is deleted.
				if (!current || GameProcess.close(this)) {
					Games.delete(this, info.game.id);
					deleted = true;
				}
			} catch (IOException e) {
				Log.w(TAG, "game not deleted", e);
			}
			final boolean ok = deleted;
			runOnUiThread(() -> {
				busy = false;
				if (!ok) {
					showNotice(getString(R.string.games_failed_action), null);
					return;
				}
				// Once this game is gone, back no longer offers a return to it.
				if (info.game.id.equals(fromGame)) {
					fromGame = null; // the game this list came from is gone
				}
				stats.remove(info.game.id);
				// With the selection cleared, reload selects the first remaining game, or opens
				// the import if none is left.
				selectedId = null;
				showDetails(false);
				reload();
			});
		}, "games-delete").start();
	}

	private void showRename() {
		Games.Info info = find(selectedId);
		if (info == null) {
			return;
		}
		// The Save action has no runnable of its own: because a text is given, showDialog routes
		// the last button to rename with the edited name.
		showDialog(getString(R.string.games_rename_title), null, null, false,
				Games.displayName(this, info), new Action(getString(R.string.games_cancel),
				STYLE_NORMAL, null), new Action(getString(R.string.games_save), STYLE_PRIMARY,
				null));
	}

	private void rename(String id, String name) {
		try {
			// A failure is only logged, and the list reloads either way.
			Games.rename(this, id, name);
		} catch (IOException e) {
			Log.w(TAG, "game not renamed", e);
		}
		reload();
	}

	private void replaceFiles() {
		Games.Info info = find(selectedId);
		if (info != null) {
			startActivity(new Intent(this, ImportActivity.class).putExtra("game",
					info.game.id));
		}
	}

	// Folder movement and progress UI

	// Explains the folder location before it is moved.
	private void showLocation() {
		Games.Info info = find(selectedId);
		if (busy || info == null) {
			return;
		}
		String message = info.open ? getString(R.string.games_folder_open, shownPath(info.game
				.folder)) : getString(R.string.games_folder_hidden);
		showDialog(getString(R.string.games_folder_title), message, getString(R.string.games_folder_note),
				true, null, new Action(getString(info.open ? R.string.games_folder_make_hidden
				: R.string.games_folder_make_open), STYLE_PRIMARY, () -> moveGame(info.game.id,
				!info.open)));
	}

	// Path shown to the user, starting at `Android/` if it is in the path.
	private static String shownPath(File folder) {
		String path = folder.getPath();
		// Example: "/a/Android/b" becomes "Android/b"; a path without the marker is shown whole.
		int marker = path.indexOf("/Android/");
		return marker == -1 ? path : path.substring(marker + 1);
	}

	// Moves a game folder with a progress dialog that cannot be cancelled.
	private void moveGame(String id, boolean open) {
		busy = true;
		// A blank message keeps the message view visible, so the progress updates below have a
		// place to appear.
		View dialog = showDialog(getString(R.string.games_folder_moving), " ", null, false, null);
		lockDialog();
		// Captured before the thread starts and updated from the progress callback through
		// runOnUiThread.
		TextView message = dialog.findViewById(R.id.dialog_message);
		new Thread(() -> {
			boolean current;
			try {
				current = id.equals(Games.current(this).id);
			} catch (IOException e) {
				Log.w(TAG, "no game played", e);
				current = false;
			}
			String error;
			// A current game is closed before its folder moves; if closing fails, nothing is
			// moved.
			if (current && !GameProcess.close(this)) {
				error = getString(R.string.games_failed_action);
			} else {
				try {
					// A one-element array lets the callback keep the time of the last update
					// between calls.
					long[] last = { 0 };
					Games.setOpen(this, id, open, (done, total) -> {
						// Progress is shown at most every 100 ms, except at the end.
						long now = System.currentTimeMillis();
						if (now - last[0] < 100 && done < total) {
							return;
						}
						last[0] = now;
						runOnUiThread(() -> message.setText(getString(R.string.games_folder_progress,
								Formatter.formatShortFileSize(this, done), Formatter.formatShortFileSize(this,
								total))));
					});
					error = null;
				} catch (Games.NoSpaceException e) {
					// Reports how much space the move needs, as carried by the exception.
					error = getString(R.string.games_folder_no_space,
							Formatter.formatShortFileSize(this, e.needed));
				} catch (IOException e) {
					Log.w(TAG, "game not moved", e);
					error = getString(R.string.games_failed_action);
				}
			}
			final boolean wasCurrent = current;
			final String result = error;
			runOnUiThread(() -> {
				busy = false;
				if (wasCurrent) {
					// A current game was closed for the move, so back no longer offers a return to
					// it.
					fromGame = null;
				}
				if (this.dialog != null) {
					this.dialog.dismiss(); // closes non-cancelable progress
				}
				if (result != null) {
					showNotice(result, null);
				}
				reload();
			});
		}, "games-move").start();
	}

	private void showFailed(String id) {
		Games.Info info = find(id);
		// An id that is not in the list is still named in the notice.
		String name = info != null ? Games.displayName(this, info) : getString(
				R.string.games_unnamed, id);
		showNotice(getString(R.string.games_failed_title, name), getString(
				R.string.games_failed_text));
	}

	private void showNotice(String title, String text) {
		showDialog(title, text, null, false, null, new Action(getString(R.string.games_ok),
				STYLE_PRIMARY, null));
	}

	// Shows a dialog with the given texts and action buttons, replacing any open
	// one. With `text` set, an input field is shown and the last button renames
	// the selected game. Returns the dialog's view.
	private View showDialog(String title, String message, String note, boolean back, String text,
			Action... actions) {
		// Only one dialog is kept, and a new one replaces the one shown.
		if (dialog != null) {
			dialog.dismiss();
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_games, null);
		((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		TextView body = view.findViewById(R.id.dialog_message);
		body.setText(message);
		body.setVisibility(message != null ? View.VISIBLE : View.GONE);
		TextView helper = view.findViewById(R.id.dialog_note);
		helper.setText(note);
		helper.setVisibility(note != null ? View.VISIBLE : View.GONE);
		EditText input = view.findViewById(R.id.dialog_input);
		if (text != null) {
			input.setVisibility(View.VISIBLE);
			input.setText(text);
			input.setSelection(text.length());
		}
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Each new dialog starts cancelable; only lockDialog, called after showDialog, turns this
		// off.
		dialogCancelable = true;
		// A click that reaches the root view closes the dialog, unless it is locked.
		view.setOnClickListener(v -> {
			if (dialogCancelable) {
				dialog.cancel();
			}
		});
		ImageButton close = view.findViewById(R.id.dialog_back);
		close.setVisibility(back ? View.VISIBLE : View.GONE);
		// The close button dismisses even a locked dialog, but it is only visible when back is
		// true.
		close.setOnClickListener(v -> dialog.dismiss());
		placeDialog(view, back);
		LinearLayout buttons = view.findViewById(R.id.dialog_buttons);
		// Only the rename dialog has an input.
		String id = text != null ? selectedId : null;
		for (int i = 0; i < actions.length; i++) {
			Action action = actions[i];
			Button button = new Button(this);
			button.setText(action.label);
			button.setAllCaps(false);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setBackgroundResource(action.style == STYLE_PRIMARY ? R.drawable.import_button_primary
					: action.style == STYLE_DANGER ? R.drawable.import_button_danger : R.drawable.import_button);
			button.setTextColor(getColor(action.style == STYLE_PRIMARY ? R.color.import_button_primary_text
					: action.style == STYLE_DANGER ? R.color.import_danger_text : R.color.import_button_text));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			if (i > 0) {
				params.setMarginStart(dp(8));
			}
			// In rename mode this flag marks the button that saves the name.
			boolean last = i == actions.length - 1;
			button.setOnClickListener(v -> {
				// The dialog is dismissed before the action runs. An action that opens another
				// dialog then makes that one this.dialog.
				dialog.dismiss();
				if (id != null && last) {
					rename(id, input.getText().toString());
				} else if (action.run != null) {
					action.run.run();
				}
			});
			buttons.addView(button, params);
		}
		ButtonRow.fit(buttons, dp(24));
		UiFont.apply(view, font);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(0x96000000));
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The window fills the screen, and the inflated view supplies its own backdrop.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			SafeArea.apply(window, view, true, null);
		}
		// Stored so the next showDialog, moveGame or onDestroy can dismiss it.
		this.dialog = dialog;
		dialog.show();
		return view;
	}

	// Sizes the dialog panel to the safe area, leaving room for the back button.
	private void placeDialog(View view, boolean back) {
		FrameLayout root = view.findViewById(R.id.dialog_root);
		View area = view.findViewById(R.id.dialog_area);
		ImageButton button = view.findViewById(R.id.dialog_back);
		int[] screen = safeArea();
		int width = screen[0];
		if (tablet) {
			area.setPadding(dp(16), dp(16), dp(16), dp(16));
			// An invisible spacer centers the panel in the area not used by back.
			view.findViewById(R.id.dialog_spacer).setVisibility(back ? View.VISIBLE : View.GONE);
			// Example at density 2 with a 1200 px area and back shown: 1200 - 64 - 240 = 896 px.
			width -= dp(16 + 16) + (back ? dp(52 + 16 + 52) : 0);
		} else {
			area.setPaddingRelative(dp(10), dp(10), back ? dp(72) : dp(10), dp(10));
			width -= dp(10 + 10) + (back ? dp(62) : 0);
			if (back) {
				// The back button moves to the top end corner of the screen.
				((ViewGroup) button.getParent()).removeView(button);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(52), dp(52),
						Gravity.END | Gravity.TOP);
				params.setMargins(dp(10), dp(10), dp(10), dp(10));
				root.addView(button, params);
			}
		}
		// The panel width is clamped between 240 and 500 dp. In the example, min(1000, max(896,
		// 480)) keeps 896 px.
		view.findViewById(R.id.dialog_panel).getLayoutParams().width = Math.min(dp(500),
				Math.max(width, dp(240)));
	}

	private void lockDialog() {
		dialogCancelable = false; // also stops closing by a tap outside the panel
		if (dialog != null) {
			// Also blocks the system back key, which setCancelable controls.
			dialog.setCancelable(false);
		}
	}

	private void setWidth(int id, int dp) {
		View view = findViewById(id);
		view.getLayoutParams().width = dp(dp);
		// Setting the params again requests a layout with the new width.
		view.setLayoutParams(view.getLayoutParams());
	}

	private void setHeight(int id, int dp) {
		View view = findViewById(id);
		view.getLayoutParams().height = dp(dp);
		view.setLayoutParams(view.getLayoutParams());
	}

	private int dp(float value) {
		// Example: at density 2.625, 10 dp gives round(26.25) = 26 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
