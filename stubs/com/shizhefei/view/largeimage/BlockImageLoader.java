/* Stand-in for the large image view library (not served by any registry): only the members that the app calls. */
package com.shizhefei.view.largeimage;

public class BlockImageLoader {

    public interface OnImageLoadListener {

        void onLoadImageSize(int width, int height);

        void onUIVisiable();

        void onLoadFail(Exception e);

        void onBlockImageLoadFinished();
    }
}
