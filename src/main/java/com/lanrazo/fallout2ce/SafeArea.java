/*
 * Pads a view by the space the display cutout, and on API 30 and later the system bars, take up.
 * apply first changes the window's layout attributes, then installs an insets listener that turns
 * insets() into padding, and finally asks for a first insets pass.
 */
package com.lanrazo.fallout2ce;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/** Keeps padding to the part of the view the hardware leaves free. */
final class SafeArea {
    private SafeArea() {
    }

    static void apply(Window window, View view, boolean immersive, Runnable refresh) {
        // From API 28 the window may draw into the short-edge cutout area, so the padding set
        // below is what keeps content clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // With immersive on API 30 and later, the window is fitted to no inset types, leaving
            // all the room to this padding.
            if (immersive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
            }
            window.setAttributes(params);
        }
        view.setOnApplyWindowInsetsListener((target, windowInsets) -> {
            int[] insets = insets(windowInsets);
            // Padding is changed and refresh posted only when a side differs, so repeated
            // dispatches with equal insets do no extra work.
            if (insets[0] != target.getPaddingLeft() || insets[1] != target.getPaddingTop()
                    || insets[2] != target.getPaddingRight() || insets[3] != target.getPaddingBottom()) {
                target.setPadding(insets[0], insets[1], insets[2], insets[3]);
                if (refresh != null) {
                    target.post(refresh);
                }
            }
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        view.requestApplyInsets();
    }

    private static int[] insets(WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
            return new int[] {insets.left, insets.top, insets.right, insets.bottom};
        }
        // On API 28 and 29 only the cutout's safe insets count and system bars are ignored; below
        // that, or with no cutout, all four sides are zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                return new int[] {cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
            }
        }
        return new int[] {0, 0, 0, 0};
    }
}
