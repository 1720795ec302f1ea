/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;

public abstract class Layer {
    private String name;
    protected Envelope fullExtent;
    protected double resolution;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null when the layer could not be read.
     */
    public Envelope getFullExtent() {
        return fullExtent;
    }

    public double getResolution() {
        return resolution;
    }

    public void recycle() {
    }
}
