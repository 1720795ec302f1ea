/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.geometry;

public class Envelope extends Geometry {
    private final double xmin;
    private final double ymin;
    private final double xmax;
    private final double ymax;

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public Point getCenter() {
        return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    public double getWidth() {
        return xmax - xmin;
    }

    public double getHeight() {
        return ymax - ymin;
    }
}
