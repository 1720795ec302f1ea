/*
 * A singleton OkHttp interceptor that, while intercept is set, wraps each response body in a
 * ProgressResponseBody bound to the current listener. When the flag is cleared, responses pass
 * through unchanged. Callers set the listener and the flag before the request so the download is
 * reported.
 */
package gov.zj.leadingfigure.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ProgressInterceptor implements Interceptor {
    private static ProgressInterceptor instance;
    private boolean intercept;
    private ProgressListener listener;

    private ProgressInterceptor() {
    }

    public static ProgressInterceptor getInstance() {
        if (instance == null) {
            instance = new ProgressInterceptor();
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        try {
            Response http = chain.proceed(builder.build());
            // The listener is captured when the response arrives, so a later setListener call does
            // not affect bodies that are already wrapped.
            return intercept ? http
                    .newBuilder()
                    .body(new ProgressResponseBody(http, listener))
                    .build()
                    : http;
        }catch (Exception e){
            e.printStackTrace();
            throw  e;
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

}
