/*
 * Builds one shared OkHttp client and, on first request, the Retrofit HttpApi on top of it with
 * Gson conversion and RxJava2 call adaptation. Interceptors wrap each other in the order added:
 * body logging is outermost, then cookie reading, cookie saving, and finally the progress
 * interceptor, which sits closest to the network. That means logging sees a response only after
 * the progress interceptor may have wrapped its body.
 */
package gov.zj.leadingfigure.network;

import android.util.Log;

import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpHelper {

    public static final HashSet<String> HTTP_HEADS = new HashSet<>();

    private static HttpApi leaderApi;

    /**
     * The regex masks everything after user.password= up to the next & or whitespace. Example:
     * "user.name=a&user.password=pw1" is logged as "user.name=a&user.password=***".
     */
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            // keep the login password out of the log
            Log.i("RetrofitLog", "retrofitBack = " + message.replaceAll("user\\.password=[^&\\s]*", "user.password=***"));
        }
    });

    static {
        // BODY level logs the headers and full bodies of both requests and responses.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(new ReadCookiesInterceptor())
            .addInterceptor(new SaveCookiesInterceptor())
            .addInterceptor(ProgressInterceptor.getInstance())
            .build();

    /**
     * The base URL is read from the leadingfigure.server system property, with a built-in default,
     * and only on the first call; later changes to the property have no effect.
     */
    public static HttpApi getLeaderApi() {
        if (leaderApi == null) {
            leaderApi = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(System.getProperty("leadingfigure.server", "http://maps.example/"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(HttpApi.class);
        }
        return leaderApi;
    }
}
