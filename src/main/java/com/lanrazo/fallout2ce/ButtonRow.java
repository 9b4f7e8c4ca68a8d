package com.lanrazo.fallout2ce;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fits a row of buttons within the row's width. */
final class ButtonRow {

    private ButtonRow() {
    }

    /** Split an equal share when labels already fit — keeps plain rows looking right. */
    private static final float EQUAL_SHARE = 1.0f;

    /** Leaves a little room over when the text is shrunk to fit. */
    private static final float FIT = 0.95f;

    /** Smallest text size, in sp, the labels are shrunk to. */
    private static final float MIN_SP = 10f;

    /** Re-fits the row after every layout change; {@code pad} is the extra width each
     * button needs beyond its text. */
    static void fit(LinearLayout row, int pad) {
        // Runs after the current layout pass ends. apply changes only params that differ, so the
        // relayout it asks for stops once the values settle.
        row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> row.post(() -> apply(row, pad)));
    }

    private static void apply(LinearLayout row, int pad) {
        int available = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
        int count = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            available -= m.getMarginStart() + m.getMarginEnd();
            count++;
        }
        // Nothing to fit when the width is zero before the first layout, or when no button is
        // visible.
        if (available <= 0 || count == 0) return;

        int[] needed = new int[row.getChildCount()];
        // Scale 1 measures the remembered sizes, so every pass starts from the unshrunk text.
        int total = measure(row, pad, needed, 1f, false);
        float scale = 1f;

        boolean fits = true;
        for (int i = 0; i < row.getChildCount(); i++) {
            // This is an integer share: 300 px over 3 buttons lets each need at most 100. Gone or
            // non-text entries hold 0, so they never fail the check.
            if (needed[i] > available / count) fits = false;
        }
        if (total > available) {
            // Too wide: scale the text down so the row fits, with a little room left.
            int minimum = pad * count;
            // Only the text part scales and the pads stay. Example: total 400, pad 20, 3 buttons
            // and 300 available give (300-60)/340*0.95, about 0.67. The text floor can still keep
            // the total above the available width.
            float spare = total - minimum;
            scale = spare > 0 ? Math.max((available - minimum) / spare * FIT, 0) : 1f;
        }
        // The text sizes are set once, at the end, so a settled row asks for no new layout.
        total = measure(row, pad, needed, scale, true);

        boolean changed = false;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int width;
            float weight;
            if (fits) {
                // It already fits: an equal share for each to look even.
                width = 0;
                weight = EQUAL_SHARE;
            } else if (total <= available) {
                width = needed[i];
                weight = 1f;
            } else {
                // Does not fit even now: share the width by the requested widths.
                width = (int) ((long) needed[i] * available / total);
                weight = 0;
            }
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Unchanged params are left alone, so a settled row stops laying itself out again.
            if (p.width != width || p.weight != weight) {
                p.width = width;
                p.weight = weight;
                child.setLayoutParams(p);
                changed = true;
            }
        }
        if (changed) row.requestLayout();
    }

    /** Measures each text at its original size times {@code scale} (not below the minimum),
     * sets that size when {@code set}, stores each button's needed width and returns their sum. */
    private static int measure(LinearLayout row, int pad, int[] needed, float scale, boolean set) {
        int total = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() == View.GONE || !(child instanceof TextView)) continue;
            TextView text = (TextView) child;
            // Kept to a single line so the measured width is the drawn width.
            if (!text.isSingleLine()) text.setSingleLine(true);
            // The original size is read once and remembered in the view itself: measuring it
            // again at an already reduced size would only ever reduce it further.
            Object tag = text.getTag(R.id.button_row_text_size);
            if (!(tag instanceof Float)) {
                tag = text.getTextSize();
                text.setTag(R.id.button_row_text_size, tag);
            }
            float floor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SP,
                    text.getResources().getDisplayMetrics());
            // The text never goes below 10sp, but a text already smaller than that is not
            // enlarged.
            float size = Math.max((Float) tag * scale, Math.min(floor, (Float) tag));
            if (set && text.getTextSize() != size) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            Paint paint = new Paint(text.getPaint());
            paint.setTextSize(size);
            // Rounded up so the label is not cut by a fraction of a pixel.
            needed[i] = (int) Math.ceil(paint.measureText(text.getText().toString())) + pad;
            total += needed[i];
        }
        return total;
    }
}
