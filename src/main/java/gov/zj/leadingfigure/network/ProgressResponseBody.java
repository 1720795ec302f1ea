/*
 * Wraps a response body so every read through its source also reports to a ProgressListener. If
 * the response has a Content-Disposition header, each read hands onSave the sink buffer, the
 * body's content length and the filename from that header. contentType and contentLength come
 * straight from the wrapped body. The forwarding source is built on the first source() call and
 * reused after that.
 */
package gov.zj.leadingfigure.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private final Response response;
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(Response response, ProgressListener progressListener) {
        this.response = response;
        this.responseBody = response.body();
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // The header is read once here and shared by every later read.
            String disposition = response.header("Content-Disposition");
            bufferedSource = Okio.buffer(source(responseBody.source(),disposition));
        }
        return bufferedSource;
    }

    private Source source(Source source, final String disposition) {
        return new ForwardingSource(source) {
            // Running count of bytes read, where the -1 end-of-stream result counts as zero.
            long totalBytesRead = 0L;


            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if (progressListener != null) {
                    // Without a listener or without the header, reads pass through with no
                    // callback.
                    if (disposition != null) {
                        // Example: attachment; filename="42.zip" splits at filename=, and removing
                        // the quotes gives 42.zip. A header with no filename= makes the read fail
                        // with an IOException.
                        String[] split = disposition.split("filename=");
                        if (split.length < 2) {
                            throw new IOException("no filename in Content-Disposition: " + disposition);
                        }
                        String filename = split[1].replace("\"", "");
                        // onSave receives the sink buffer itself, which can hold more than the
                        // bytesRead just added. It is also called on the final read that returns
                        // -1.
                        progressListener.onSave(sink,responseBody.contentLength(), filename);
                    }
                }
                return bytesRead;
            }
        };
    }
}
