/*
 * Retrofit endpoints resolved against the base URL set in HttpHelper, each returning an RxJava
 * Observable. They cover login with name and password as query parameters, map lists (fixed
 * state=done, or a caller's where filter), map types, and a streamed map download.
 */
package gov.zj.leadingfigure.network;

import gov.zj.leadingfigure.data.LoginData;
import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.data.TypeData;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface HttpApi {

    //登录
    @GET("user/login")
    Observable<LoginData> login(@Query("user.name") String username, @Query("user.password") String password);

    //地图列表
    @GET("map/list?state=done")
    Observable<MapData> list();

    //地图列表
    @GET("map/list")
    Observable<MapData> list(@Query("where") String where);

    //地图分类
    @GET("map/type")
    Observable<TypeData> type();

    @Streaming
    @POST
    Observable<ResponseBody> downloadMap(@Header("Range")String range,@Url String fileUrl);


}
