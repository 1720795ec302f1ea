/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view that keeps its layers in order and draws only its background colour. Screen points
 * map to map points through the shown extent, or through a centre and resolution.
 */
public class MapView extends View {
    private final List<Layer> layers = new ArrayList<>();
    private OnPanListener panListener;
    private OnStatusChangedListener statusListener;
    private Envelope extent;
    private Point center = new Point(0, 0);
    private double resolution = 1;
    private float lastX;
    private float lastY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the colour is used here; the grid colour, size and line width that the map engine's
     * MapView draws are ignored.
     */
    public void setMapBackground(int color, int gridColor, float gridSize, float gridLineWidth) {
        setBackgroundColor(color);
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void addLayer(Layer layer) {
        addLayer(layer, layers.size());
    }

    /**
     * Reports LAYER_LOADED when the layer's full extent could be read, else LAYER_LOADING_FAILED.
     */
    public void addLayer(Layer layer, int index) {
        layers.add(Math.min(index, layers.size()), layer);
        if (statusListener != null) {
            // The status is reported at once on the calling thread, whereas the engine's MapView
            // reports it only after the layer has loaded.
            statusListener.onStatusChanged(layer, layer.getFullExtent() != null
                    ? OnStatusChangedListener.STATUS.LAYER_LOADED
                    : OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED);
        }
    }

    public Layer getLayer(int index) {
        return layers.get(index);
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    public void removeAll() {
        layers.clear();
    }

    public void zoomToResolution(Point center, double resolution) {
        this.center = center;
        this.resolution = resolution;
        extent = null;
    }

    /**
     * Empty here; the engine's MapView keeps panning and zooming within this extent.
     */
    public void setMaxExtent(Envelope maxExtent) {
    }

    public void setExtent(Envelope extent) {
        this.extent = extent;
    }

    public Point toMapPoint(float x, float y) {
        Point c = center;
        double r = resolution;
        if (extent != null && getWidth() > 0 && getHeight() > 0) {
            c = extent.getCenter();
            r = Math.max(extent.getWidth() / getWidth(), extent.getHeight() / getHeight());
        }
        return new Point(c.getX() + (x - getWidth() / 2f) * r, c.getY() - (y - getHeight() / 2f) * r);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches only reach the pan listener; unlike the engine's MapView, the shown extent never
        // moves.
        if (event.getAction() == MotionEvent.ACTION_MOVE && panListener != null) {
            panListener.prePointerMove(lastX, lastY, event.getX(), event.getY());
            panListener.postPointerMove(lastX, lastY, event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP && panListener != null) {
            panListener.prePointerUp(lastX, lastY, event.getX(), event.getY());
            panListener.postPointerUp(lastX, lastY, event.getX(), event.getY());
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public void pause() {
    }

    public void unpause() {
    }

    public void recycle() {
    }
}
