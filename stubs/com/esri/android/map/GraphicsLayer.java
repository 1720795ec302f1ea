/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphicsLayer extends Layer {
    private final Map<Integer, Graphic> graphics = new LinkedHashMap<>();
    private int nextId;

    public int addGraphic(Graphic graphic) {
        graphics.put(++nextId, graphic);
        return nextId;
    }

    public void updateGraphic(int id, Geometry geometry) {
        Graphic old = graphics.get(id);
        if (old != null) {
            graphics.put(id, new Graphic(geometry, old.getSymbol()));
        }
    }

    public void removeGraphic(int id) {
        graphics.remove(id);
    }

    public void removeAll() {
        graphics.clear();
    }

    /**
     * Ids in the order the graphics were added.
     */
    public int[] getGraphicIDs() {
        int[] ids = new int[graphics.size()];
        int i = 0;
        for (int id : graphics.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public Graphic getGraphic(int id) {
        return graphics.get(id);
    }
}
