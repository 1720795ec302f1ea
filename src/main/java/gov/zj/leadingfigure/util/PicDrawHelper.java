/*
 * Draws freehand strokes over a large image view: each stroke is a Drawable holding a Path, added
 * to the view's overlay and sized to the view. Coordinates are view pixels. mStrokes keeps the
 * strokes in the order they were added to the overlay, so draw extends the newest and undo removes
 * it.
 */
package gov.zj.leadingfigure.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.shizhefei.view.largeimage.LargeImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：在图片上绘制，每一笔是图片视图 overlay 中的一条路径
 */
public class PicDrawHelper implements DrawHelper {

    private final LargeImageView mImageView;
    private final List<Stroke> mStrokes = new ArrayList<>();
    private int mColor = Color.RED;

    public PicDrawHelper(LargeImageView imageView) {
        mImageView = imageView;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public void clearAll() {
        // ViewOverlay.clear removes every drawable in the overlay, not only the strokes added
        // here.
        mImageView.getOverlay().clear();
        mStrokes.clear();
    }

    @Override
    public void startDraw(float x, float y) {
        Stroke stroke = new Stroke(mColor);
        stroke.path.moveTo(x, y);
        // Bounds take the view's size at this moment so invalidating the stroke covers the whole
        // area the path can reach.
        stroke.setBounds(0, 0, mImageView.getWidth(), mImageView.getHeight());
        mStrokes.add(stroke);
        mImageView.getOverlay().add(stroke);
    }

    @Override
    public void draw(float x, float y) {
        if (!mStrokes.isEmpty()) {
            Stroke stroke = mStrokes.get(mStrokes.size() - 1);
            stroke.path.lineTo(x, y);
            // invalidateSelf asks the overlay to redraw with the lengthened path.
            stroke.invalidateSelf();
        }
    }

    /**
     * Nothing to close, since the next startDraw begins a new Stroke.
     */
    @Override
    public void finishDraw() {
    }

    @Override
    public void undo() {
        if (!mStrokes.isEmpty()) {
            mImageView.getOverlay().remove(mStrokes.remove(mStrokes.size() - 1));
        }
    }

    /**
     * A drawable that paints its path with an 8 px round-joined stroke in the colour fixed at
     * creation, so later setColor calls leave existing strokes as they are.
     */
    private static class Stroke extends Drawable {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(8f);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because everything outside the path stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
