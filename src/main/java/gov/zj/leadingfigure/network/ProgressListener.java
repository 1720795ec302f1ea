/*
 * Callback base class whose methods do nothing by default; subclasses override onProgress and
 * onSave. The constructor ignores its context.
 */
package gov.zj.leadingfigure.network;

import android.content.Context;

import okio.Buffer;

public abstract class ProgressListener {

    public ProgressListener(Context context) {
    }

    public void onProgress(
            long fileSize,long nowSize,boolean done, String contentDisposition) {
    }

    public void onSave(Buffer buffer, long contentLength, String filename){

    }
}
