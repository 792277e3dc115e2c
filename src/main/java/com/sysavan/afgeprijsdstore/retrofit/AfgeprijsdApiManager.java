/*
 * Holds two lazily created process-wide singletons: the Retrofit-backed API and the OkHttpClient
 * beneath it, which the AsyncTasks also use directly. getInstance builds the Retrofit from the
 * first caller's url_base and reuses it, and its constructor fetches the shared client. The
 * client's interceptor fills in the Authorization, Accept and Content-Type headers on each call,
 * but only where the caller left them out.
 */
package com.sysavan.afgeprijsdstore.retrofit;

import android.content.Context;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's client for the back-end at url_base. One Retrofit with String bodies, on a shared
 * OkHttpClient that also serves the AsyncTasks. Requests without an Authorization header get
 * Basic authentication from the stored user and password, and every request asks for JSON.
 */
public class AfgeprijsdApiManager {

    private static AfgeprijsdApiManager instance;
    /**
     * Shared by this class, BluebiiApiManager and the AsyncTasks, so its timeouts and header
     * defaults apply to all their requests.
     */
    private static OkHttpClient okHttpClient;

    private final AfgeprijsdApi api;

    private AfgeprijsdApiManager(Context context) {
        // Retrofit requires url_base to end with "/", and the relative paths below resolve against
        // it, e.g. "rest/config" becomes url_base followed by "rest/config".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.url_base))
                .client(getOkHttpClient())
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        api = retrofit.create(AfgeprijsdApi.class);
    }

    /**
     * The Context only matters on the first call; later calls get the same instance whatever
     * Context they pass. Both static getters lock the class, and the constructor's nested
     * getOkHttpClient call re-enters that lock.
     */
    public static synchronized AfgeprijsdApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new AfgeprijsdApiManager(context);
        }
        return instance;
    }

    public AfgeprijsdApi getApi() {
        return api;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // Connect, read and write each time out after 15 seconds, so a stalled call fails with
            // an IOException instead of hanging.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request.Builder builder = request.newBuilder();
                            // Headers set by the caller win: an explicit @Header("Authorization")
                            // value, as in getActiveDiscountsNew, is kept. Only requests without
                            // one get the stored credentials, which are read anew on every
                            // request.
                            if (request.header("Authorization") == null) {
                                builder.header("Authorization", "Basic " + Utils.getEncodedUserAndPass());
                            }
                            if (request.header("Accept") == null) {
                                builder.header("Accept", "application/json");
                            }
                            // OkHttp matches header names without regard to case, so a caller's
                            // "Content-type" also counts as present here.
                            if (request.header("Content-Type") == null) {
                                builder.header("Content-Type", "application/json");
                            }
                            return chain.proceed(builder.build());
                        }
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Every call the app makes on getApi(). All replies are raw Strings (ToStringConverterFactory).
     */
    public interface AfgeprijsdApi {

        @GET("rest/config")
        Call<String> getConfiguration();

        @GET("rest/announcements")
        Call<String> getUnreadAnnouncements(@Query("last_seen") String lastSeenNid);

        @PUT("rest/user/{uid}")
        Call<String> updateUser(@Path("uid") String uid, @Body String json);

        /**
         * Same endpoint as getActiveDiscountsOld, differing only by the extra "new" query
         * parameter; both take the Authorization value from the caller.
         */
        @GET("rest/activediscounts")
        Call<String> getActiveDiscountsNew(@Header("Authorization") String auth, @Query("supermarketid") String supermarketId,
                                           @Query("new") String flag);

        @GET("rest/activediscounts")
        Call<String> getActiveDiscountsOld(@Header("Authorization") String auth, @Query("supermarketid") String supermarketId);

        /**
         * saveNodeNew and saveNodeOld build identical requests and differ only by name.
         */
        @POST("rest/node")
        Call<String> saveNodeNew(@Header("Authorization") String auth, @Body String json);

        @POST("rest/node")
        Call<String> saveNodeOld(@Header("Authorization") String auth, @Body String json);

        @PUT("rest/node/{nid}")
        Call<String> updateNodeNew(@Header("Authorization") String auth, @Path("nid") String nid, @Body String json);

        @PUT("rest/node/{nid}")
        Call<String> updateNodeOld(@Header("Authorization") String auth, @Path("nid") String nid, @Body String json);

        /**
         * Unlike the two variants above, it takes no Authorization argument, so the interceptor
         * supplies the stored credentials.
         */
        @PUT("rest/node/{nid}")
        Call<String> updateNode(@Path("nid") String nid, @Body String json);

        /** Creates the product, or answers the nid of the chain's product with the same EAN. */
        @POST("rest/node")
        Call<String> saveNewProductNew(@Header("Authorization") String auth, @Body String json);

        @POST("rest/node")
        Call<String> saveNewProductOld(@Header("Authorization") String auth, @Body String json);

        @DELETE("rest/node/{nid}")
        Call<String> deleteNode(@Header("Authorization") String auth, @Path("nid") String nid);

        /** Body {"filename": "x.jpg","file":"base64"}; stored under that file name. */
        @POST("rest/file")
        Call<String> saveFileNew(@Body String json);

        @GET("rest/file/{fid}")
        Call<String> loadUploadedImage(@Path("fid") String fid);

        /**
         * Returns the back-end's answer for the EAN as raw text; callers parse it.
         */
        @GET("rest/psfoodservice")
        Call<String> getProductFromPSFoodService(@Query("ean") String ean);

        @GET("rest/getproducts")
        Call<String> getProductsFromChain(@Query("chainid") String chainId);

        @GET("rest/getmenus")
        Call<String> getMenusFromRestaurant(@Query("supermarketid") String supermarketId);

        @GET("rest/getorders")
        Call<String> getActiveOrdersForRestaurant(@Query("restaurantid") String restaurantId);

        @GET("rest/voucher")
        Call<String> getVoucherDetails(@Query("code") String code);

        @PUT("rest/voucher/{id}")
        Call<String> editVoucherById(@Path("id") String id, @Body String json);

        /** Links the beacon to the user's store's discount saved last (the one just created or edited). */
        @GET("rest/updatebeacondiscount")
        Call<String> updateBeaconDiscount(@Query("beaconid") String beaconId);

        /** The chains and stores of the account manager named by the Authorization header. */
        @GET("rest/managermarkets")
        Call<String> getAccountManagerSupermarkets();

        /**
         * The statistics calls are keyed by store id alone and rely on the interceptor for
         * authentication.
         */
        @GET("rest/stats/discounts")
        Call<String> statsGetDiscounts(@Query("supermarketid") String supermarketId, @Query("from") String fromDate);

        @GET("rest/stats/followers")
        Call<String> statsGetFollowers(@Query("supermarketid") String supermarketId);

        @GET("rest/stats/budget")
        Call<String> statsGetMarketingBudget(@Query("supermarketid") String supermarketId);
    }
}
