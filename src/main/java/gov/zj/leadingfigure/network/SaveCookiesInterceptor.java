/*
 * OkHttp interceptor that parses the Set-Cookie headers of each response against the request URL
 * and gives any it finds to CookieCache, returning the response unchanged.
 */
package gov.zj.leadingfigure.network;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 功能：保存响应中的 cookie 到 CookieCache
 */
public class SaveCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        List<Cookie> cookies = Cookie.parseAll(chain.request().url(), response.headers());
        // Responses without cookies leave the cache untouched.
        if (!cookies.isEmpty()) {
            CookieCache.getInstance().saveFromResponse(chain.request().url(), cookies);
        }
        return response;
    }
}
