/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map.event;

public interface OnPanListener {

    void prePointerMove(float fromX, float fromY, float toX, float toY);

    void postPointerMove(float fromX, float fromY, float toX, float toY);

    void prePointerUp(float fromX, float fromY, float toX, float toY);

    void postPointerUp(float fromX, float fromY, float toX, float toY);
}
