package com.cyrelor.base.net;

import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The catalogue and account service. Requests made while signed in carry the user's token
 * (ApiClientProvider adds it).
 */
public interface ApiClient {

    @POST("account/signin")
    Call<User> signIn(@Body SigninParams params);

    @POST("account/reset-password")
    Call<ErrorResponse> resetPassword(@Body ResetPasswordParams params);
}
