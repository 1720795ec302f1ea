/*
 * OkHttp interceptor that joins the cookies CookieCache returns for the request URL into one
 * Cookie header, for example a=1; b=2, and sends the request with it.
 */
package gov.zj.leadingfigure.network;

import java.io.IOException;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能：请求时带上 CookieCache 中的登录 cookie
 */
public class ReadCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        StringBuilder cookies = new StringBuilder();
        for (Cookie cookie : CookieCache.getInstance().loadForRequest(chain.request().url())) {
            cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.name()).append('=').append(cookie.value());
        }
        // With no matching cookies the header is left out instead of being sent empty.
        if (cookies.length() > 0) {
            builder.header("Cookie", cookies.toString());
        }
        return chain.proceed(builder.build());
    }
}
