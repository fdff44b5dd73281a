package com.cyrelor.base.net;

import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The catalogue and account service. Requests made while signed in carry the user's token
 * (ApiClientProvider adds it).
 */
public interface ApiClient {

    @POST("account/signin")
    Call<User> signIn(@Body SigninParams params);

    @POST("account/reset-password")
    Call<ErrorResponse> resetPassword(@Body ResetPasswordParams params);

    /** A collection, category or bundle by id ("home": the catalogue's home collection), as sections. */
    @GET("collections/{id}")
    Call<Collection> collection(@Path("id") String id);

    /** The catalogue items whose names contain the query, as one section. */
    @GET("search")
    Call<Collection> search(@Query("q") String query);

    /** The signed-in user's subscriptions. */
    @GET("account/subscriptions")
    Call<List<UserSubscription>> subscriptions();

    /** The signed-in user's purchases by kind: "series", "works" and "bundles". */
    @GET("account/purchases")
    Call<Map<String, List<Item>>> cloudPurchased();

    /** The works the subscription includes (signed in). */
    @GET("account/subscription-works")
    Call<List<Work>> subscriptionWorks();

    @GET("works/{id}")
    Call<Work> getWork(@Path("id") String workId);

    /** Makes a free work one of the signed-in user's purchases. */
    @POST("works/{id}/claim")
    Call<ErrorResponse> claimWork(@Path("id") String workId);

    /** The work with its pages' paths; refused (403, downloadsMax) at the user's download limit. */
    @GET("works/{id}/download")
    Call<Work> downloadWork(@Path("id") String workId);

    /** An image or other file of the service, by its path. */
    @Streaming
    @GET
    Call<ResponseBody> getContent(@Url String path);
}
