package com.lanrazo.fallout2ce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the native game engine, which is not part of this source: a plain view started on
 * a game's folder. While it shows, its frame count moves ten times a second, with the loading bit
 * set for the first second; it gives the engine's hang texts as a JSON pack, and shows the
 * problem report when there is one.
 */
final class EngineView extends View {
    private static final long FRAME_MS = 100;
    private static final long LOADING_FRAMES = 10;

    private final File folder;
    /** The problem report's lines, read once when the game starts; "" when there is none. */
    private final String report;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long frames;

    EngineView(Context context, File folder, File problem) {
        super(context);
        this.folder = folder;
        String report = "";
        if (problem.isFile()) {
            try {
                report = "\n\n" + GameFiles.readText(problem);
            } catch (IOException ignored) {
            }
        }
        this.report = report;
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        setBackgroundColor(Color.BLACK);
        postDelayed(this::frame, FRAME_MS);
    }

    private void frame() {
        if (isShown()) {
            frames++;
            invalidate();
        }
        postDelayed(this::frame, FRAME_MS);
    }

    /** The frame count shifted left by one, the lowest bit set while loading. */
    long frameFlags() {
        return frames << 1 | (frames < LOADING_FRAMES ? 1 : 0);
    }

    /** The texts of the hang report, by the keys that ProblemDialog reads. */
    String texts() {
        return "{\"hangTitle\":\"The game stopped\",\"hang\":\"The game has not drawn a frame for a while.\","
                + "\"hangReport\":\"Game hang while {state}\",\"wait\":\"Wait\",\"close\":\"Close\","
                + "\"copy\":\"Copy\",\"copied\":\"Copied\",\"account\":\"\",\"github\":\"\",\"telegram\":\"\"}";
    }

    /** What the view shows: the game, its frame count and the problem report's lines. */
    String text() {
        return "Game: " + folder.getName() + "\nFrame " + frames + report;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = paint.getTextSize() * 2;
        for (String line : text().split("\n")) {
            canvas.drawText(line, paint.getTextSize(), y, paint);
            y += paint.getTextSize() * 1.3f;
        }
    }
}
