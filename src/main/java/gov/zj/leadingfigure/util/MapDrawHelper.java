/*
 * Draws freehand strokes on an ArcGIS map view, each stroke a polyline graphic on one graphics
 * layer, built from screen points converted to map coordinates. The layer is created on the first
 * stroke, and mStrokes keeps graphic ids in drawing order so draw extends the newest and undo
 * removes it.
 */
package gov.zj.leadingfigure.util;

import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：在地图上绘制，每一笔是图形图层上的一条线，使用地图坐标
 */
public class MapDrawHelper implements DrawHelper {

    private final MapView mMapView;
    private GraphicsLayer mLayer;
    private Polyline mLine;
    /**
     * Graphic ids returned by the layer, oldest first.
     */
    private final List<Integer> mStrokes = new ArrayList<>();
    private int mColor = Color.RED;

    public MapDrawHelper(MapView mapView) {
        mMapView = mapView;
    }

    public void setLineColor(int color) {
        mColor = color;
    }

    @Override
    public void clearAll() {
        if (mLayer != null) {
            mLayer.removeAll();
        }
        mStrokes.clear();
    }

    @Override
    public void startDraw(float x, float y) {
        if (mLayer == null) {
            mLayer = new GraphicsLayer();
            mMapView.addLayer(mLayer);
        }
        mLine = new Polyline();
        mLine.startPath(mMapView.toMapPoint(x, y));
        // The graphic is added with the one-point line, and the returned id is what draw and undo
        // use later.
        mStrokes.add(mLayer.addGraphic(new Graphic(mLine, new SimpleLineSymbol(mColor, 4))));
    }

    @Override
    public void draw(float x, float y) {
        if (mLine != null) {
            mLine.lineTo(mMapView.toMapPoint(x, y));
            // updateGraphic swaps in the grown geometry so each new point appears.
            mLayer.updateGraphic(mStrokes.get(mStrokes.size() - 1), mLine);
        }
    }

    @Override
    public void finishDraw() {
        // After this, draw calls are ignored until the next startDraw.
        mLine = null;
    }

    @Override
    public void undo() {
        if (!mStrokes.isEmpty()) {
            mLayer.removeGraphic(mStrokes.remove(mStrokes.size() - 1));
        }
    }

    /**
     * Takes the layer off the map; the next stroke starts a new one.
     */
    public void recycle() {
        if (mLayer != null) {
            mMapView.removeLayer(mLayer);
            mLayer = null;
        }
        mStrokes.clear();
        mLine = null;
    }
}
