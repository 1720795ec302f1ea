/*
 * An in-memory OkHttp CookieJar kept as a process-wide singleton. Cookies from every response are
 * appended to one list, and that whole list is returned for every request whatever the URL.
 * release empties the list.
 */
package gov.zj.leadingfigure.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieCache implements CookieJar {

    private static volatile CookieCache instance;
    private List<Cookie> loginCookies = new ArrayList<>();

    public List<Cookie> getLoginCookies() {
        return loginCookies;
    }

    public static CookieCache getInstance() {
        // Double-checked locking on the volatile field creates the instance only once across
        // threads.
        if (instance == null) {
            synchronized (CookieCache.class) {
                if (instance == null) {
                    instance = new CookieCache();
                }
            }
        }
        return instance;
    }

    private CookieCache() {
    }

    public void release() {
        loginCookies.clear();
    }


    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        loginCookies.addAll(cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return loginCookies;
    }
}
