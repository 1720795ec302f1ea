/*
 * Tests drawing mode by signing in, opening a downloaded map, tapping draw, picking a colour radio
 * and swiping two strokes on the brush view. On a tiled map the strokes must become graphics in
 * map layer 1. On an image they must be painted over it. Undo removes only the latest stroke, and
 * opening another map leaves the layer empty.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Polyline;

import gov.zj.leadingfigure.util.Utils;

import org.junit.Test;

public class DrawTest extends AppTest {

    /**
     * Sends a down, two moves and an up, all stamped with the same time, so each stroke passes
     * through its start, midpoint and end. f runs 0, 0.5, 1, 1, so the up repeats the end point;
     * for example (20,30) to (120,130) sends (20,30), (70,80), (120,130), (120,130).
     */
    private static void stroke(View brush, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float f = Math.min(i, 2) / 2f;
            brush.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
    }

    private MainActivity showAndDraw(String mapid, int radio) throws Exception {
        MainActivity main = signIn();
        download(main, mapid);
        open(main, mapid);
        settle();
        main.findViewById(R.id.draw).performClick();
        settle();
        // The draw section must have opened to 80dp before a colour is picked; exit later shrinks
        // it back to 0.
        assertEquals(Utils.dip2px(main, 80), main.findViewById(R.id.draw_section).getLayoutParams().width);
        main.findViewById(radio).performClick();
        View brush = main.findViewById(R.id.brush_view);
        stroke(brush, 20, 30, 120, 130);
        // This stroke is horizontal at y 200 from x 40 to 300, so its midpoint is (170,200); the
        // first stroke's midpoint is (70,80). These are the two pixels the image test samples.
        stroke(brush, 40, 200, 300, 200);
        return main;
    }

    @Test
    public void strokesOnATiledMapLandOnItsGraphicsLayer() throws Exception {
        MainActivity main = showAndDraw("1001", R.id.radio_orange);
        GraphicsLayer layer = (GraphicsLayer) ((MapView) main.findViewById(R.id.map_view)).getLayer(1);
        int[] ids = layer.getGraphicIDs();
        assertEquals(2, ids.length);
        // ids[1] is the later, orange stroke, because the GraphicsLayer here lists ids in the
        // order they were added.
        assertEquals(ContextCompat.getColor(main, R.color.orange), layer.getGraphic(ids[1]).getSymbol().getColor());
        assertEquals(3, ((Polyline) layer.getGraphic(ids[1]).getGeometry()).getPointCount());
        screenshot(main, "draw");
        main.findViewById(R.id.undo).performClick();
        // Undo must drop only the second stroke and keep the first under its original id.
        assertEquals(ids[0], layer.getGraphicIDs()[0]);
        assertEquals(1, layer.getGraphicIDs().length);
        main.findViewById(R.id.exit).performClick();
        settle();
        assertEquals(0, main.findViewById(R.id.draw_section).getLayoutParams().width);
        assertEquals(View.VISIBLE, main.findViewById(R.id.draw).getVisibility());
    }

    @Test
    public void strokesOnAnImageShowInItsOverlay() throws Exception {
        MainActivity main = showAndDraw("1002", R.id.radio_green);
        View image = main.findViewById(R.id.image_view);
        int green = ContextCompat.getColor(main, R.color.green);
        assertEquals(green, draw(image).getPixel(170, 200));
        assertEquals(green, draw(image).getPixel(70, 80));
        main.findViewById(R.id.undo).performClick();
        // After undo the horizontal stroke's midpoint is no longer green, while the first stroke's
        // midpoint still is.
        assertNotEquals(green, draw(image).getPixel(170, 200));
        assertEquals(green, draw(image).getPixel(70, 80));
    }

    @Test
    public void switchingMapsClearsTheStrokes() throws Exception {
        MainActivity main = showAndDraw("1001", R.id.radio_blue);
        download(main, "1002");
        open(main, "1002");
        // The strokes drawn on map 1001 must be gone from the graphics layer once 1002 is opened.
        GraphicsLayer layer = (GraphicsLayer) ((MapView) main.findViewById(R.id.map_view)).getLayer(1);
        assertEquals(0, layer.getGraphicIDs().length);
    }
}
