/*
 * Builds, once, a Retrofit for the beacon server's fixed address on the shared OkHttpClient. It
 * exposes the single random-message lookup that GetBeaconRandomMessageScenario also performs by
 * hand.
 */
package com.sysavan.afgeprijsdstore.retrofit;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Client for the beacon server, on the shared OkHttpClient of AfgeprijsdApiManager (so it sends
 * the user's Basic authentication).
 */
public class BluebiiApiManager {

    /**
     * Retrofit requires the trailing "/", which makes "rest/rndmsgdata" resolve under this host.
     */
    private static final String BASE_URL = "http://manage.beaconhub.example/";

    private static BluebiiApiManager instance;

    private final BluebiiApi api;

    private BluebiiApiManager() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(AfgeprijsdApiManager.getOkHttpClient())
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        api = retrofit.create(BluebiiApi.class);
    }

    /**
     * The Context is not used; every caller gets the one instance.
     */
    public static synchronized BluebiiApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluebiiApiManager();
        }
        return instance;
    }

    public BluebiiApi getApi() {
        return api;
    }

    public interface BluebiiApi {

        /** [{scenarioid, rmsgid, default_employeeimage, employeename, default_description}] or []. */
        @GET("rest/rndmsgdata")
        Call<String> getRndMsg(@Query("beaconid") String beaconId);
    }
}
