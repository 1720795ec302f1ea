/*
 * Records freehand strokes from touch input as one Path per stroke and forwards each touch point
 * to an optional DrawHelper. ACTION_DOWN starts a Path and claims the gesture, ACTION_MOVE extends
 * the newest Path, and ACTION_UP ends the stroke in the helper. onDraw draws nothing, so what
 * appears on screen depends on what the helper does with the forwarded points. undo drops the last
 * Path and tells the helper, while clearAll empties the list without notifying it.
 */
package gov.zj.leadingfigure.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gov.zj.leadingfigure.util.DrawHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：笔刷模式 View
 */
public class BrushView extends View {

    private Paint brush = new Paint();

    private List<Path> paths = new ArrayList<>();

    public BrushView(Context context) {
        this(context, null);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brush.setAntiAlias(true);
        brush.setColor(Color.RED);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeJoin(Paint.Join.ROUND);
        brush.setStrokeWidth(15f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // This works only because ACTION_DOWN has already added a Path for the current
                // gesture.
                paths.get(paths.size() - 1).lineTo(x, y);
                if (drawHelper != null) {
                    drawHelper.draw(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawHelper != null) {
                    drawHelper.finishDraw();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                paths.add(path);
                path.moveTo(x, y);
                if (drawHelper != null) {
                    drawHelper.startDraw(x, y);
                }
                // Returning true claims the gesture, which is what makes the later MOVE and UP
                // events arrive here.
                return true;
            default:
                return false;
        }
        // Only MOVE and UP reach this line. They request a redraw and report the event as
        // unhandled.
        postInvalidate();
        return false;
    }

    public void setColor(int color) {
        brush.setColor(color);
    }

    public void undo() {
        // Stops at an empty list, so the helper's undo is called no more times than there are
        // strokes.
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            if (drawHelper != null) {
                drawHelper.undo();
            }
            postInvalidate();
        }
    }

    public boolean hasPaths() {
        return paths.size() > 0;
    }

    public void clearAll() {
        paths.clear();
        postInvalidate();
    }

    private DrawHelper drawHelper;

    public void setDrawHelper(DrawHelper drawHelper) {
        this.drawHelper = drawHelper;
    }
}
