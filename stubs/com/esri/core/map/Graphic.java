/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.SimpleLineSymbol;

public class Graphic {
    private final Geometry geometry;
    private final SimpleLineSymbol symbol;

    public Graphic(Geometry geometry, SimpleLineSymbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public SimpleLineSymbol getSymbol() {
        return symbol;
    }
}
