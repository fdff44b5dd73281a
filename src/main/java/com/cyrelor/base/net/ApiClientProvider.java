/*
 * Keeps one Retrofit-built ApiClient for the process and rebuilds it only when the base URL
 * setting or the application context changes. Its OkHttp interceptor reads UserAccount on every
 * request and adds a bearer header when a token is present, and its callback executor posts
 * enqueued replies onto the main thread.
 */
package com.cyrelor.base.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.models.User;
import com.idw.transformers.reader.R;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiClient. The service's base URL is a setting: the preference {@link #PREF_BASE_URL},
 * else the string resource api_base_url.
 */
public final class ApiClientProvider {

    /**
     * Changing this preference makes the next getClient call build a client for the new URL.
     */
    public static final String PREF_BASE_URL = "api_base_url";

    /**
     * The last built client with the URL and context it was built for; getClient's class lock
     * guards all three.
     */
    private static ApiClient client;
    private static String clientUrl;
    private static Context clientContext;

    private ApiClientProvider() {
    }

    /** The service's base URL, as the setting gives it. */
    public static String baseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.api_base_url));
    }

    public static synchronized ApiClient getClient(Context context) {
        // Only the application context is cached and captured by the interceptor, so no activity
        // is held; its identity is part of the rebuild test.
        final Context app = context.getApplicationContext();
        String url = baseUrl(app);
        if (client == null || !url.equals(clientUrl) || clientContext != app) {
            OkHttpClient http = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // Read per request, so signing in or out takes effect without rebuilding the
                    // client.
                    User user = UserAccount.getInstance(app).getUser();
                    if (user != null && user.token != null) {
                        request = request.newBuilder().header("Authorization", "Bearer " + user.token).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
            final Handler main = new Handler(Looper.getMainLooper());
            // Retrofit refuses a base URL without a trailing slash, so the setting must end in
            // "/".
            client = new Retrofit.Builder().baseUrl(url).client(http)
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            main.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create(com.cyrelor.base.net.models.Item.GSON))
                    .build().create(ApiClient.class);
            clientUrl = url;
            clientContext = app;
        }
        return client;
    }
}
