/*
 * Runs the current game, after sending a game that isn't installed to ImportActivity and a start
 * that failed last time to the games list. Before creating the EngineView it writes a starting
 * mark holding the game's id; the watch runnable, posted every second while resumed, deletes the
 * mark once the engine's frame flags show a frame, and asks HangWatchdog whether frames stalled. A
 * mark still present at the next start means that start never drew. reportCrash writes the last
 * native crash into the problem file that the EngineView is given.
 */
package com.lanrazo.fallout2ce;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start: imports a game when none is installed, reports a start that never reached a frame,
 * and otherwise runs the current game, watching it for hangs.
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	/**
	 * How often the watch runs.
	 */
	private static final long WATCH_MS = 1000;

	private final HangWatchdog watchdog = new HangWatchdog();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Games.Game game;
	private EngineView engine;
	private AlertDialog hang; // the hang report on screen
	private boolean started; // the frame count has moved

	// Ends the game when the games list asks for it.
	private final BroadcastReceiver close = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			endGame();
		}
	};

	// Hands the installer's result to the update.
	private final BroadcastReceiver install = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateManager.installResult(MainActivity.this, intent);
		}
	};

	private final Runnable watch = new Runnable() {
		@Override
		public void run() {
			long flags = engine.frameFlags();
			// Only flags above the lowest bit count as a frame; the mark is deleted once per run.
			if (!started && flags >>> 1 > 0) {
				started = true;
				Games.startingMark(MainActivity.this).delete();
			}
			long now = SystemClock.uptimeMillis();
			// At most one hang report at a time; waiting restarts the watchdog's timing and clears
			// hang so a later stall can report again.
			if (hang == null && watchdog.stalled(now, flags)) {
				hang = ProblemDialog.hang(MainActivity.this, engine.texts(), HangWatchdog.loading(flags), () -> {
					watchdog.waited(SystemClock.uptimeMillis());
					hang = null;
				}, () -> endGame());
				// The dialog factory may return null, in which case nothing is shown.
				if (hang != null) {
					hang.show();
				}
			}
			// Reposts itself until onPause removes it.
			handler.postDelayed(this, WATCH_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateManager.initialize(this);
		// Before the engine is made, so the report is already in the file the engine is given.
		reportCrash();
		try {
			game = Games.current(this);
		} catch (IOException e) {
			Log.w(TAG, "no game", e);
			finish();
			return;
		}
		if (!GameImport.isInstalled(game.folder)) {
			startActivity(new Intent(this, ImportActivity.class));
			finish();
			return;
		}
		File mark = Games.startingMark(this);
		if (mark.exists()) {
			// The last start never reached a frame.
			startActivity(new Intent(this, GamesActivity.class).putExtra(GamesActivity.FAILED, game.id));
			finish();
			return;
		}
		// A mark that can't be written is only logged, and the start goes on without it.
		try (FileOutputStream output = new FileOutputStream(mark)) {
			output.write(game.id.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "no starting mark", e);
		}
		engine = new EngineView(this, game.folder, problemFile());
		engine.setOnClickListener(view -> openGames());
		setContentView(engine);
		// Registered only on this path, which is why onDestroy unregisters only when the engine
		// exists.
		registerReceiver(close, new IntentFilter(GameProcess.closeAction(this)), GameProcess.permission(this),
				null, Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(install, new IntentFilter(UpdateManager.INSTALL_ACTION), null, null,
				Context.RECEIVER_NOT_EXPORTED);
		UpdateManager.check(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UpdateManager.setActive(true);
		UpdateManager.resumed(true);
		if (engine != null) {
			// Reset on each resume so time spent paused is not taken for a hang.
			watchdog.reset(SystemClock.uptimeMillis());
			handler.postDelayed(watch, WATCH_MS);
		}
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(watch);
		UpdateManager.resumed(false);
		UpdateManager.setActive(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (engine != null) {
			unregisterReceiver(close);
			unregisterReceiver(install);
		}
		if (hang != null) {
			hang.dismiss();
		}
		super.onDestroy();
	}

	/** Opens the games list from the running game, as the engine's menu does. */
	void openGames() {
		startActivity(new Intent(this, GamesActivity.class).putExtra(GamesActivity.FROM_GAME, game.id));
	}

	// Ends the game's process.
	private void endGame() {
		finishAndRemoveTask();
		// The process is killed after the task is removed, ending the engine along with it.
		Process.killProcess(Process.myPid());
	}

	private File problemFile() {
		return new File(getExternalFilesDir(null), "problem.txt");
	}

	// Writes the report of the game's last exit into the problem file when it was a native crash
	// not reported yet.
	private void reportCrash() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return;
		}
		ActivityManager manager = getSystemService(ActivityManager.class);
		// A maxNum of 0 asks for all recorded exits, newest first; the loop returns after the
		// first of the app's main process, so only the latest exit is looked at.
		for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 0)) {
			if (!getPackageName().equals(exit.getProcessName())) {
				continue;
			}
			SharedPreferences reported = getSharedPreferences("crashes", MODE_PRIVATE);
			if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
					&& exit.getTimestamp() > reported.getLong("reported", 0)) {
				try (InputStream trace = exit.getTraceInputStream()) {
					if (trace != null) {
						try (FileOutputStream output = new FileOutputStream(problemFile())) {
							output.write(TombstoneReader.reportLines(TombstoneReader.read(trace))
									.getBytes(StandardCharsets.UTF_8));
						}
						reported.edit().putLong("reported", exit.getTimestamp()).apply();
					}
				} catch (IOException e) {
					Log.w(TAG, "no crash report", e);
				}
			}
			return;
		}
	}
}
