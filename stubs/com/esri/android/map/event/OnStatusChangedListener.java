/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map.event;

public interface OnStatusChangedListener {

    void onStatusChanged(Object source, STATUS status);

    enum STATUS {
        LAYER_LOADED(1),
        LAYER_LOADING_FAILED(2);

        private final int value;

        STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
