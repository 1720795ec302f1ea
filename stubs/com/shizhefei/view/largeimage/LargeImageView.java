/* Stand-in for the large image view library (not served by any registry): only the members that the app calls. */
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

import java.io.IOException;

/**
 * Decodes the factory's file after the current message and draws it fitted and centred.
 */
public class LargeImageView extends View {
    private Bitmap bitmap;
    private String name;
    private BlockImageLoader.OnImageLoadListener listener;

    public LargeImageView(Context context) {
        super(context);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageLoadListener(BlockImageLoader.OnImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Decodes the whole bitmap at once on the UI thread and never calls onBlockImageLoadFinished,
     * unlike the library, which decodes the image in blocks on a worker thread.
     */
    public void setImage(final FileBitmapDecoderFactory factory) {
        bitmap = null;
        invalidate();
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    bitmap = factory.decode();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onLoadFail(e);
                    }
                    return;
                }
                invalidate();
                if (listener != null) {
                    listener.onLoadImageSize(bitmap.getWidth(), bitmap.getHeight());
                    listener.onUIVisiable();
                }
            }
        });
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2,
                (getWidth() + w) / 2, (getHeight() + h) / 2), null);
    }
}
