/*
 * Shows unread announcements in a RecyclerView on a screen with the sliding side menu, fetching
 * them from the API as a raw JSON string. onCreate inflates the layout, wires the menu, binds the
 * views and starts the request. The Retrofit callback then either passes the body to
 * showAnnouncements or hides the progress bar and shows an error toast. showAnnouncements parses
 * the string with Gson, fills a FastAdapter list and stores the first announcement's nid under
 * "announcement_seen".
 */
package com.sysavan.afgeprijsdstore.activities

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.sysavan.afgeprijsdstore.R
import com.sysavan.afgeprijsdstore.models.Announcement
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager
import com.sysavan.afgeprijsdstore.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.slidingmenu.lib.app.SlidingFragmentActivity
import java.net.SocketTimeoutException
import kotlin.jvm.JvmField
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class AnnouncementsActivity : SlidingFragmentActivity() {


    @BindView(R.id.list_announcements)
    @JvmField
    var listAnnouncements: RecyclerView? = null

    @BindView(R.id.load_progress)
    @JvmField
    var loadProgress: ProgressBar? = null

    private val TAG = "AnnouncementsActivity"

    lateinit var unbinder: Unbinder

    /**
     * Wrapping the base context lets Calligraphy apply the default font configured in the
     * application class to views inflated here.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement)
        Utils.setUpSlidingMenu(this)
        // Binding must follow setContentView, because the annotated fields are looked up in the
        // inflated layout. It must also come before loadAnnouncements, which dereferences
        // loadProgress.
        unbinder = ButterKnife.bind(this)


        loadAnnouncements()

    }

    private fun loadAnnouncements() {
        // This is hidden in showAnnouncements, or with an error when the list can't be loaded.
        loadProgress!!.visibility = View.VISIBLE
        val mgr = AfgeprijsdApiManager.getInstance(this)
        val announcements= mgr.api.getUnreadAnnouncements("0")
        announcements.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (!response.isSuccessful) {
                    loadProgress!!.visibility = View.GONE
                    Toast.makeText(this@AnnouncementsActivity, R.string.error_loading_announcements, Toast.LENGTH_SHORT).show()
                    return
                }
                showAnnouncements(response.body())
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e(TAG, "onFailure: Ran into issue: ")
                t.printStackTrace()
                // Retry the same request when it timed out
                if (t is SocketTimeoutException) {
                    Toast.makeText(this@AnnouncementsActivity, R.string.loading_long_message, Toast.LENGTH_SHORT).show()
                    // A Retrofit Call can be executed only once, so the retry enqueues a clone
                    // with this same callback. Every further timeout repeats this, and the
                    // progress bar stays visible until an attempt succeeds or fails another way.
                    call.clone().enqueue(this)
                } else {
                    loadProgress!!.visibility = View.GONE
                    Toast.makeText(this@AnnouncementsActivity, R.string.error_loading_announcements, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun showAnnouncements(mResponse: String?) {
        // The anonymous TypeToken subclass keeps the List<Announcement> element type, which
        // erasure would otherwise drop, so Gson builds Announcement objects rather than maps.
        val itemType = object : TypeToken<List<Announcement>>() {

        }.type
        val gson = Gson()
        val list = gson.fromJson<List<Announcement>>(mResponse, itemType)
        val itemAdapter = ItemAdapter<Announcement>()

        // A new adapter pair is built and attached on every call, replacing whatever the list
        // showed before.
        val fastAdapter = FastAdapter.with<Announcement, ItemAdapter<Announcement>>(itemAdapter)

        listAnnouncements?.layoutManager = LinearLayoutManager (this)
        listAnnouncements?.itemAnimator = DefaultItemAnimator()
        listAnnouncements?.adapter = fastAdapter

        itemAdapter.add(list)
        loadProgress!!.visibility = View.GONE

        // Remember the newest announcement as seen
        if (list.isNotEmpty()) {
            // Only the first element's nid is stored, and parseInt needs it to be a decimal
            // integer string. This preferences file is separate from the "overstock" store that
            // ShopClient opens.
            getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("announcement_seen", Integer.parseInt(list[0].nid))
                    .apply()
        }
    }
}
