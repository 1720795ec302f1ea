/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.core.geometry;

public abstract class Geometry {
}
