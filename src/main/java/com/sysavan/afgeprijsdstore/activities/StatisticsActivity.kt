/*
 * Shows this month's statistics for the logged-in shop's supermarket. onCreate binds four text
 * views, works out the first day of the current month and reads the supermarket id from
 * ShopClient.appdata. It then starts up to three asynchronous Retrofit requests. Each callback
 * parses the String body as a JSON array and writes the result into its own view. A non-success
 * status, a parse error or a failed call leaves that view's text unchanged, and the responses may
 * arrive in any order.
 */
package com.sysavan.afgeprijsdstore.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import com.sysavan.afgeprijsdstore.R
import com.sysavan.afgeprijsdstore.ShopClient
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager
import com.sysavan.afgeprijsdstore.utils.Utils
import com.slidingmenu.lib.app.SlidingFragmentActivity

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class StatisticsActivity : SlidingFragmentActivity() {

    /**
     * Only the date part is formatted, so any day of a month gives the same string ending in
     * "-01".
     */
    private val ymdFormatter = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Set in onCreate before getDiscountCount sends it as the start date.
     */
    private var firstOfTheMonth: String? = null
    /**
     * Sent with all three statistics requests, so onCreate reads it before enqueuing them.
     */
    private var supermarketId: String? = null
    /**
     * These views are assigned in onCreate, and the callbacks dereference them with !!.
     */
    private var discountsValue: TextView? = null
    private var followerValue: TextView? = null
    private var followerPushValue: TextView? = null
    private var marketingValue: TextView? = null


    /**
     * Wrapping the base context lets Calligraphy apply its fonts to every view inflated by this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        Utils.setUpSlidingMenu(this)


        // Each cast throws if the id is missing from the layout or is not a TextView.
        discountsValue = findViewById<View>(R.id.stats_scanned_value) as TextView
        followerValue = findViewById<View>(R.id.stats_push_value) as TextView
        followerPushValue = findViewById<View>(R.id.stats_push_followers_value) as TextView
        marketingValue = findViewById<View>(R.id.stats_marketing_value) as TextView



        val calendar = Calendar.getInstance()

        // Only the day is moved to 1. The time of day stays, but the formatter drops it.
        calendar.set(Calendar.DAY_OF_MONTH, 1)

        firstOfTheMonth = ymdFormatter.format(calendar.time)
        Log.d(TAG, "onCreate: firstOfTheMonth is $firstOfTheMonth")

        supermarketId = ShopClient.appdata.shopUser.supermarketID

        // Both calls only enqueue, so onCreate returns before any response arrives.
        getDiscountCount()
        getFollowerCount()

        // The budget is fetched only when the type is set and is not "restaurant" (case ignored).
        // Otherwise, including when the type or the supermarket is null, the whole area is hidden.
        if (ShopClient.appdata.superMarket?.type != null &&
                !ShopClient.appdata.superMarket.type.equals("restaurant", ignoreCase = true)) {
            getMarketingBudget()
        } else {
            findViewById<View>(R.id.marketing_budget_area).visibility = View.GONE
        }
    }

    private fun getDiscountCount() {
        val apiManager = AfgeprijsdApiManager.getInstance(this)

        // Sends the supermarket id together with the month-start string.
        val call = apiManager.api.statsGetDiscounts(supermarketId, firstOfTheMonth)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (!response.isSuccessful) return
                val json: JSONArray
                try {
                    // The body must be a JSON array whose first element is shown as is. A
                    // JSONException is only logged, and the view keeps its previous text, as it
                    // does after an error status.
                    json = JSONArray(response.body())

                    Log.d(TAG, "onResponse: Get Discounts Count " + json.get(0).toString())
                    discountsValue!!.text = json.get(0).toString()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            // On a network or conversion failure nothing happens, and the view keeps its layout
            // text.
            override fun onFailure(call: Call<String>, t: Throwable) {

            }
        })
    }

    private fun getFollowerCount() {
        val apiManager = AfgeprijsdApiManager.getInstance(this)

        val call = apiManager.api.statsGetFollowers(supermarketId)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-2xx status returns early, so neither follower view changes.
                if (!response.isSuccessful) return
                val json: JSONArray
                try {
                    json = JSONArray(response.body())

                    // The first element must be an object holding "followers" and an integer
                    // "followers_with_push". If only the second key is missing or not an integer,
                    // the first view is already updated before the JSONException is caught.
                    followerValue!!.text = json.getJSONObject(0).getString("followers")
                    followerPushValue!!.text = json.getJSONObject(0).getInt("followers_with_push").toString()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {

            }
        })
    }

    private fun getMarketingBudget() {
        val apiManager = AfgeprijsdApiManager.getInstance(this)

        val call = apiManager.api.statsGetMarketingBudget(supermarketId)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-2xx status leaves the budget text as it is.
                if (!response.isSuccessful) return
                val json: JSONArray
                try {
                    json = JSONArray(response.body())
                    // The symbols set comma decimals and dot grouping. For example, 1234.5 formats
                    // as "1.234,50", then shows as "€ 1.234,50", and 0 shows as "€ 0,00".
                    val dfs = DecimalFormatSymbols()
                    dfs.decimalSeparator = ','
                    dfs.groupingSeparator = '.'
                    val formatter = DecimalFormat("#,##0.00", dfs)
                    // getDouble throws a JSONException, which is caught below, when the first
                    // element is not numeric.
                    val formattedBudget = formatter.format(json.getDouble(0))

                    marketingValue!!.text = "\u20ac $formattedBudget"

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {

            }
        })
    }

    companion object {
        /**
         * This is the log tag for all messages written by the activity and its callbacks.
         */
        private val TAG = StatisticsActivity::class.java.simpleName
    }
}
