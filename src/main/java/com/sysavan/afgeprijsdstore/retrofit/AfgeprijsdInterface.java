package com.sysavan.afgeprijsdstore.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The follower and percentage calls, used on a Retrofit that DiscountInputActivity and
 * SettingsActivity build themselves on url_base (no Authorization header is added there).
 */
public interface AfgeprijsdInterface {

    /** Plain text: the number of followers of the market. */
    @GET("rest/followers")
    Call<String> getFollowersForMarket(@Query("supermarketid") String marketId);

    /** Plain text: the number of followers of the market that receive push messages. */
    @GET("rest/pushfollowers")
    Call<String> getPushForMarket(@Query("supermarketid") String marketId);

    /** Copies the user's default discount percentage to the user's store. */
    @GET("rest/setpercentage")
    Call<String> setPercentageForStore(@Query("uid") String uid);
}
