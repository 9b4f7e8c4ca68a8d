package com.lanrazo.fallout2ce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows an image aligned to the right, either filling the view or, when it is much
 * narrower than the view, at full height with its left edge faded. */
public class CoverImageView extends ImageView {

    // An image narrower than this share of the view's aspect ratio is not cropped to fill.
    private static final float NARROW = 0.75f;

    // Share of the shown image width over which its left edge fades in.
    private static final float FADE = 0.35f;

    private boolean alwaysFill;
    private final Paint fade = new Paint();
    /**
     * A value of -1 means no fade is drawn.
     */
    private float left = -1;
    private float fadeWidth;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matrix mode is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    // When set, the image always fills the view, whatever its shape.
    void setAlwaysFill(boolean value) {
        alwaysFill = value;
        fit();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Called after super, so the sizes read are the new frame's.
        fit();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    // Recomputes the image matrix and the fade for the current size and drawable.
    private void fit() {
        // Cleared first so an early return leaves no stale fade from an earlier fit.
        left = -1;
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) return;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) return;

        Matrix matrix = new Matrix();
        // Example: a 1000x500 view has ratio 2, so images below 1.5 count as narrow, such as
        // 600x500 at 1.2.
        if (!alwaysFill && imageWidth / (float) imageHeight < viewWidth / (float) viewHeight * NARROW) {
            // Narrow image: scale to the view's height, align right and fade its left edge.
            float scale = viewHeight / (float) imageHeight;
            // For 600x500 in a view 500 high the scaled width is 600, and the fade spans 210.
            float scaledWidth = imageWidth * scale;
            // This is in view coordinates for onDraw, hence the padding. The matrix below works
            // inside the padding.
            left = getPaddingLeft() + viewWidth - scaledWidth;
            fadeWidth = FADE * scaledWidth;
            // Opaque black at the image's left edge, fully clear after fadeWidth.
            fade.setShader(new LinearGradient(left, 0, left + fadeWidth, 0,
                    Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            matrix.setScale(scale, scale);
            matrix.postTranslate(viewWidth - scaledWidth, 0);
        } else {
            // The larger scale covers both sides. Extra width is cut on the left, extra height
            // evenly top and bottom.
            float scale = Math.max(viewWidth / (float) imageWidth,
                                       viewHeight / (float) imageHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate(viewWidth - imageWidth * scale,
                                 (viewHeight - imageHeight * scale) / 2);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (left >= 0 && getDrawable() != null)
            canvas.drawRect(left, getPaddingTop(), left + fadeWidth,
                    getHeight() - getPaddingBottom(), fade);
    }
}
