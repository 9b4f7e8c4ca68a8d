/*
 * Draws a pill-shaped progress bar in three layers: a rounded track, an inner fill bar, and an
 * outline stroked over both. Callers pick determinate mode, where setFraction clamps the filled
 * share to 0..1, or indeterminate mode, where a block a third of the track slides back and forth.
 * Both setters invalidate, so onDraw reruns with the new state. In indeterminate mode onDraw asks
 * for the next animation frame itself, so the motion keeps going until the flag is cleared.
 */
package com.lanrazo.fallout2ce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ImportProgressView extends View {
    private static final long SWEEP_MS = 1400;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private boolean indeterminate;
    private float fraction;

    public ImportProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(context.getColor(R.color.import_button));
        border.setColor(context.getColor(R.color.import_button_border));
        border.setStyle(Paint.Style.STROKE);
        // The stroke width equals the density, which makes the outline 1dp thick on any screen.
        border.setStrokeWidth(getResources().getDisplayMetrics().density);
        fill.setColor(context.getColor(R.color.import_button_primary));
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setFraction(float fraction) {
        this.fraction = Math.max(0, Math.min(fraction, 1));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes are centred on their path, so insetting by half the width keeps the outline
        // inside the view bounds.
        float inset = border.getStrokeWidth() / 2;
        float radius = getHeight() / 2f;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(rect, radius, radius, track);

        // The fill sits two stroke widths in from every edge, which leaves a visible gap between
        // the fill and the outline.
        float innerInset = border.getStrokeWidth() * 2;
        float avail = getWidth() - innerInset * 2;
        float start;
        float end;
        if (indeterminate) {
            // Triangle wave, smoothstep-eased: a block a third as wide as
            // the track crossing it every SWEEP_MS, easing into each turn.
            float block = avail / 3;
            // Phase runs from 0 to 2 over two sweeps and is then folded back above 1. For example,
            // 2100 ms into the cycle gives 1.5, which folds to 0.5; the smoothstep of 0.5 is 0.5,
            // so the block is centred.
            float phase = (SystemClock.uptimeMillis() % (SWEEP_MS * 2)) / (float) SWEEP_MS;
            if (phase > 1) {
                phase = 2 - phase;
            }
            start = innerInset + (avail - block) * (phase * phase * (3 - 2 * phase));
            end = start + block;
            // This schedules the next frame, so the view keeps redrawing while it is
            // indeterminate.
            postInvalidateOnAnimation();
        } else {
            start = innerInset;
            end = innerInset + avail * fraction;
        }
        // With a fraction of 0 the width is zero, so no fill is drawn.
        if (end > start) {
            rect.set(start, innerInset, end, getHeight() - innerInset);
            float innerRadius = (getHeight() - innerInset * 2) / 2f;
            canvas.drawRoundRect(rect, innerRadius, innerRadius, fill);
        }

        // The outline is drawn last so that it overlaps the fill's edges.
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(rect, radius, radius, border);
    }
}
