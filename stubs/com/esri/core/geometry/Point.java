/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.geometry;

public class Point extends Geometry {
    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
