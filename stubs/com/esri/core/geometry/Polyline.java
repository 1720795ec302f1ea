/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Geometry {
    private final List<Point> points = new ArrayList<>();

    public void startPath(Point point) {
        points.add(point);
    }

    public void lineTo(Point point) {
        points.add(point);
    }

    public int getPointCount() {
        return points.size();
    }
}
