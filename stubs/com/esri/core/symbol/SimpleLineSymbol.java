/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.symbol;

public class SimpleLineSymbol {
    private final int color;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
