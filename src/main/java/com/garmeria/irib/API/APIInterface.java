/*
 * Declares the Retrofit endpoints the app calls on the news server, each returning a Call whose
 * body Gson converts into the named model type. Most paths carry a {lang} and a {type} segment,
 * which ApiClient fills with Language.code and "json". Every path starts with "/", so Retrofit
 * resolves it from the host root of the base URL and drops any path part the base URL has. Path
 * values are URL-encoded by Retrofit before they go into the URL.
 */
package com.garmeria.irib.API;

import com.google.gson.JsonObject;
import com.garmeria.irib.model.BodyModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.CommentModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.model.SourcesModel;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIInterface {

    /**
     * Fixed path with no language or format segment, so every caller gets the same update record.
     */
    @GET("/update-android")
    Call<UpdateResponse> getUpdate();

    @GET("/{lang}/webservice/{type}/services")
    Call<List<ServiceModel>> getService(@Path("lang")String lang, @Path("type")String type);

    @GET("/{lang}/webservice/{type}/cats")
    Call<List<CategoryModel>> getAllCategory(@Path("lang")String lang, @Path("type")String type);

    @GET("/{lang}/webservice/{type}/sources")
    Call<List<SourcesModel>> getSources(@Path("lang")String lang, @Path("type")String type);

    /**
     * Without a page argument no page query is sent, so the server's default page applies.
     */
    @GET("/{lang}/webservice/{type}/most/{data_type}")
    Call<List<NewsModel>> getMost(@Path("lang")String lang, @Path("type")String type, @Path("data_type")String dataType);

    @GET("/{lang}/webservice/{type}/most/{data_type}")
    Call<List<NewsModel>> getMost(@Path("lang")String lang, @Path("type")String type, @Path("data_type")String dataType, @Query("page")int page);

    /**
     * Same path as getMost with service_id added as a query, for example
     * /fa/webservice/json/most/X?service_id=5&page=2.
     */
    @GET("/{lang}/webservice/{type}/most/{data_type}")
    Call<List<NewsModel>> getMostByServiceID(@Path("lang")String lang, @Path("type")String type, @Path("data_type")String dataType, @Query("service_id")int serviceID, @Query("page")int page);

    /**
     * Service and page are path segments here, not queries, so both must always be given.
     */
    @GET("/{lang}/webservice/{type}/news/service/{service_id}/{page}")
    Call<List<NewsModel>> getServiceAllNews(@Path("lang")String lang, @Path("type")String type, @Path("service_id")long serviceID, @Path("page")int page);

    @GET("/{lang}/webservice/{type}/sections")
    Call<List<SectionModel>> getAllSection(@Path("lang") String lang, @Path("type") String type);

    @GET("/{lang}/webservice/{type}/news/cat/{cat_id}/{page}")
    Call<List<NewsModel>> getCategoryAllNews(@Path("lang") String lang, @Path("type") String type, @Path("cat_id") long catID, @Path("page") int page);

    @GET("/{lang}/webservice/{type}/news/section/{sec_id}/{page}")
    Call<List<NewsModel>> getSectionAllNews(@Path("lang") String lang, @Path("type") String type, @Path("sec_id") long secID, @Path("page") int page);

    /**
     * Fetches a single item's metadata by its id, while getNewsBody fetches its body as a
     * BodyModel.
     */
    @GET("/{lang}/webservice/{type}/news/info/{cid}")
    Call<NewsModel> getNews(@Path("lang") String lang, @Path("type") String type, @Path("cid") long cid);

    /**
     * The format segment is fixed to json here and does not take a type argument.
     */
    @GET("/{lang}/webservice/json/news/{cid}")
    Call<BodyModel> getNewsBody(@Path("lang") String lang, @Path("cid") long cid);

    /**
     * The search text is a path segment, so Retrofit encodes characters such as "/" or spaces
     * instead of letting them split the path.
     */
    @GET("/{lang}/webservice/{type}/search/{query}")
    Call<List<NewsModel>> sendSearch(@Path("lang") String lang, @Path("type") String type, @Path("query") String query);

    @GET("/{lang}/webservice/{type}/contactus")
    Call<List<DeptResponse>> getDept(@Path("lang") String lang, @Path("type") String type);

    /**
     * Retrofit repeats the query once per vararg, so getConfigs("fa", "json", "a", "b") requests
     * ?conf[]=a&conf[]=b; with no varargs no conf parameter is sent. Gson returns the body as an
     * untyped JsonObject.
     */
    @GET("/{lang}/webservice/{type}/api/config")
    Call<JsonObject> getConfigs(@Path("lang") String lang, @Path("type") String type, @Query("conf[]") String... params);

    @GET("/{lang}/webservice/{type}/comments/{cid}")
    Call<List<CommentModel>> fetchComments(@Path("lang") String lang, @Path("type") String type, @Path("cid") long cid);

    /**
     * Posts to the same path that fetchComments reads, with the fields sent form-encoded.
     */
    @FormUrlEncoded
    @POST("/{lang}/webservice/{type}/comments/{cid}")
    Call<SendResponse> sendComment(@Path("lang") String lang, @Path("type") String type, @Path("cid") long cid,
                                   @Field("comment_id") int comment_id,
                                   @Field("comment_name") String comment_name,
                                   @Field("comment_mail") String comment_mail,
                                   @Field("comment_message") String comment_message);

    /**
     * The body type is Object, so Gson yields generic maps and lists rather than a model class.
     */
    @FormUrlEncoded
    @POST("/token")
    Call<Object> sendLogin(@Field("username") String username, @Field("password") String password);

    /**
     * Uses the content path instead of news, with otherwise the same arguments as
     * getSectionAllNews.
     */
    @GET("/{lang}/webservice/{type}/content/section/{sec_id}/{page}")
    Call<List<NewsModel>> getSectionAllNewsByOrder(@Path("lang") String lang, @Path("type") String type, @Path("sec_id") long secID, @Path("page") int page);

    @FormUrlEncoded
    @POST("/{lang}/webservice/{type}/contactus")
    Call<SendResponse> sendFeed(@Path("lang") String lang,
                                @Path("type") String type,
                                @Field("contact_name") String fullName,
                                @Field("contact_mail") String email,
                                @Field("contact_message") String feedback,
                                @Field("department_id") int deptID);

    /**
     * Each map key becomes the name of one multipart part. The language is fixed to fa, and the
     * cookie string is passed as the Cookie header exactly as given.
     */
    @Multipart
    @POST("/fa/webservice/json/news/submit/anonymous")
    Call<SendResponse> sendReport(@PartMap Map<String, RequestBody> parts, @Header("Cookie") String cookie);

}
