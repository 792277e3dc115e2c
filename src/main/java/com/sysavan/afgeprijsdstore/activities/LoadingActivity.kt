/*
 * Shows the loading screen, fetches the remote configuration through Retrofit in onResume, and
 * caches its raw text in ShopClient.prefs under "config". If the fetch fails, it falls back to
 * that cached text. handleConfig then either blocks the app with a maintenance or update dialog,
 * or moves on to checkUserLogin. That method opens the login screen or the main screen, or starts
 * a login task. The async tasks report back through processFinish, which starts the follow-up
 * tasks and lets checkProgress pick the next screen once the completion flags are set.
 */
package com.sysavan.afgeprijsdstore.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.sysavan.afgeprijsdstore.R
import com.sysavan.afgeprijsdstore.ShopClient
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets
import com.sysavan.afgeprijsdstore.async.AsyncResponse
import com.sysavan.afgeprijsdstore.async.GetActiveDiscountsTask
import com.sysavan.afgeprijsdstore.async.GetStoreHistoryTask
import com.sysavan.afgeprijsdstore.async.LogInShopUserTask
import com.sysavan.afgeprijsdstore.async.UpdateUserAppVersionTask
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager
import com.sysavan.afgeprijsdstore.utils.Utils
import com.google.analytics.tracking.android.EasyTracker
import com.google.analytics.tracking.android.MapBuilder
import com.google.firebase.iid.FirebaseInstanceId
import com.google.tagmanager.ContainerOpener
import com.google.tagmanager.DataLayer
import com.google.tagmanager.Logger
import com.google.tagmanager.TagManager

import io.fabric.sdk.android.Fabric
import io.realm.Realm

import nl.sysavan.gdprcompliance.GDPRHelper

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements AsyncResponse so each task started here reports to processFinish, tagged with the
 * integer provider code it was constructed with.
 */
class LoadingActivity : Activity(), AsyncResponse {
    /**
     * This flag and productsDone gate checkProgress: navigation happens only when both are true,
     * and only the provider 102 reply sets them.
     */
    private var discountsDone = false
    private var productsDone = false
    /**
     * Wall-clock milliseconds captured in onCreate.
     */
    internal var timing: Long? = null
    /**
     * Holds whichever maintenance or update dialog was shown last, so onPause can dismiss it and
     * drop the reference.
     */
    internal var updateDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading_screen)
        // Realm is initialised here, before anything else on this screen runs.
        Realm.init(this)
        setTextViews()
        handleTagManager()
        timing = System.currentTimeMillis()
        // The current Firebase push token is stored under "pushtoken" on every creation. It can be
        // null while no token exists yet, and putString with null removes the key.
        val preferences = applicationContext.getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE)
        preferences.edit().putString("pushtoken", FirebaseInstanceId.getInstance().token).apply()
        Log.d(TAG, "onCreate: Token stored")
    }

    /**
     * Runs on every resume, so returning to this screen requests the configuration again and
     * re-evaluates it from the start.
     */
    override fun onResume() {
        super.onResume()
        val apiManager = AfgeprijsdApiManager.getInstance(this)
        apiManager.api.configuration.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // An error status has no body: handled as a failed request.
                if (response.body() == null) return onFailure(call, Exception("HTTP " + response.code()))
                // The raw body is cached before parsing, so a later start without network can
                // still run handleConfig from the last good configuration.
                ShopClient.prefs.edit().putString("config", "" + response.body()!!).apply()
                handleConfig(response.body())
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e(TAG, "onFailure: Fail yo", t)
                // The dialog is skipped once the activity is finishing, since it would attach to a
                // window that is going away.
                if (!isFinishing) {
                    // Without a cached configuration the app cannot continue offline
                    if (!ShopClient.prefs.contains("config")) {
                        AlertDialog.Builder(this@LoadingActivity)
                                .setMessage(R.string.not_connected)
                                .setCancelable(false)
                                .setTitle("Waarschuwing")
                                .setPositiveButton(getString(R.string.exit), object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        finish()
                                    }
                                }).setNegativeButton(getString(R.string.open_network_settings), object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        try {
                                            // Opens Wi-Fi settings and closes this screen. If no
                                            // activity handles the intent, the exception is only
                                            // printed and this screen stays open.
                                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                            finish()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }
                                }).show()
                    } else {
                        // A cached configuration exists, so it is evaluated exactly as a fresh
                        // one, including its maintenance and minimum-version rules.
                        handleConfig(ShopClient.prefs.getString("config", ""))
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // A shown dialog is dismissed when the activity pauses. The next onResume fetches the
        // configuration again and shows a new one if still needed.
        if (updateDialog != null && updateDialog!!.isShowing) {
            updateDialog!!.dismiss()
            updateDialog = null
        }

    }

    override fun onStart() {
        super.onStart()
        // Crashlytics and analytics start only when GDPRHelper reports consent for them.
        if (GDPRHelper.canUseFabric(this)) Fabric.with(this, Crashlytics())
        if (GDPRHelper.canUseAnalytics(this)) EasyTracker.getInstance(this).activityStart(this)
    }

    override fun onStop() {
        super.onStop()
        EasyTracker.getInstance(this).activityStop(this)
    }

    private fun setTextViews() {

    }

    /**
     * Expects an "android" object with "min_version" and "update_msg", and a "general" object with
     * "app_maintenance_mode" and "app_maintenance_msg". Maintenance mode is checked first and wins
     * over the version check. For example, versionCode 41 with min_version 42 shows the update
     * dialog, while 42 with 42 proceeds to the login check. A missing key or malformed JSON is
     * only logged, leaving the loading screen without navigation.
     */
    internal fun handleConfig(config: String?) {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versioncode = pInfo.versionCode
            val input = JSONObject(config)
            val minVersion = input.getJSONObject("android").getInt("min_version")
            val maintenance = input.getJSONObject("general").getBoolean("app_maintenance_mode")
            if (maintenance) {
                val maintenancemsg = input.getJSONObject("general").getString("app_maintenance_msg")
                showMaintenanceDialog(maintenancemsg)
                return
            } else if (minVersion > versioncode) {
                Log.i("CHECK APP VERS", "IS TOO OLD " + versioncode + " vs " + minVersion)
                val message = input.getJSONObject("android").getString("update_msg")
                showUpdateDialog(message)
            } else {
                Log.i("CHECK APP VERS", "IS GOOD " + versioncode + " vs " + minVersion)
                checkUserLogin()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "handleConfig: Couldn't find activity name", e)
        } catch (e: JSONException) {
            Log.e(TAG, "handleConfig: Error parsing json", e)
        }
    }

    /**
     * Sets Tag Manager logging to verbose and opens the container, preferring a non-default one,
     * with a 5000 ms timeout. It stores the pending result on the application as mContainer, waits
     * on it via get() and refreshes it, then pushes a screenVisible event for this screen.
     */
    private fun handleTagManager() {
        val manager = TagManager.getInstance(this)

        // Modify the log level of the logger to print out not only
        // warning and error messages, but also verbose, debug, info messages.
        val logger = manager.logger
        logger.logLevel = Logger.LogLevel.VERBOSE

        val app = application as ShopClient
        val pending = ContainerOpener.openContainer(manager,  // TagManager instance.
                CONTAINER_ID,  // Tag Manager Container ID.
                ContainerOpener.OpenType.PREFER_NON_DEFAULT,  // Prefer non-default container, fetching
                // if necessary.
                5000L)            // Timeout for container open call (milliseconds).

        app.mContainer = pending

        app.mContainer!!.get().refresh()

        // Push a simple custom event with two keys: "event" and "screenName".
        manager.dataLayer.push(DataLayer.mapOf("event", "screenVisible",
                "screenName", "Loading Screen"))
    }

    /**
     * With network, a stored username plus a known supermarket triggers a background login, while
     * anything missing sends the user to log in. Without network, an existing shopUser goes
     * straight to the main screen, and no shopUser goes to login and records an analytics error
     * event when permitted.
     */
    private fun checkUserLogin() {
        if (Utils.isNetworkAvailable(this)) {
            // The case-insensitive comparison with the empty string amounts to an emptiness check.
            // The default "" makes a missing username count as absent.
            if (ShopClient.prefs.getString("username", "")!!.equals("", ignoreCase = true) || ShopClient.appdata.superMarket == null) {
                goToLoginScreen()
            } else {
                // Provider code 0 is what processFinish matches to recognise the login reply.
                LogInShopUserTask(this, this, 0).execute(
                        ShopClient.prefs.getString("username", ""),
                        ShopClient.prefs.getString("password", ""))
                UpdateUserAppVersionTask(this).execute()
            }
        } else if (ShopClient.appdata.shopUser == null) {
            goToLoginScreen()
            if (GDPRHelper.canUseAnalytics(this)) EasyTracker.getInstance(this).send(MapBuilder.createEvent("Error", "Caught error",
                    "User opening app without logging in and without having an internet connection", null).build())
        } else {
            goToMainActivity()
        }
    }

    override fun processFinish(output: String, provider: Int) {
        when (provider) {
            // Provider 0 is the login task. A reply of "block", in any case, stops here under the
            // dialog the task shows. "wrong" (the password was changed elsewhere) forgets the
            // stored user, so the login screen asks for the password again.
            0 -> if (!output.equals("wrong", ignoreCase = true) && !output.equals("block", ignoreCase = true)) {
                Log.i(TAG, "HAS RECEIVED MY RESPONSE")

                // Discounts report back as provider 102. The history task gets no listener and
                // code -1, so it never triggers navigation here.
                GetActiveDiscountsTask(this, this, 102).execute()
                GetStoreHistoryTask(this, null, -1).execute()
            } else if (output.equals("wrong", ignoreCase = true)) {
                ShopClient.appdata.shopUser = null
                goToLoginScreen()
            }
            // Code 101 re-checks progress without changing either flag.
            101 -> checkProgress()
            102 -> {
                // Both flags are set from this one reply, so the single discounts result is enough
                // for checkProgress to navigate.
                discountsDone = true
                productsDone = discountsDone
                checkProgress()
            }
        }

    }

    private fun checkProgress() {
        if (productsDone && discountsDone) {
            // A login that left shopUser null falls back to the login screen.
            if (ShopClient.appdata.shopUser != null) {
                goToMainActivity()
            } else {
                goToLoginScreen()
            }
        }
    }

    /**
     * A supermarket type equal to "restaurant", ignoring case, opens the restaurant screen. Any
     * other type, including null, opens the supermarket screen. The start is delayed 100 ms, and
     * finish removes this screen from the back stack.
     */
    private fun goToMainActivity() {
        val app = applicationContext as ShopClient
        val handler = Handler()
        if (app.appData.superMarket.type != null && app.appData.superMarket.type!!.equals("restaurant", ignoreCase = true)) {
            val goMain = Intent(this@LoadingActivity, RestaurantMainScreen::class.java)
            handler.postDelayed({
                startActivity(goMain)
                finish()
            }, 100)
        } else {
            val goMain = Intent(this@LoadingActivity, MainActivitySupermarkets::class.java)
            handler.postDelayed({
                startActivity(goMain)
                finish()
            }, 100)
        }
    }

    /**
     * Same pattern as goToMainActivity, but with a 1000 ms delay before starting LoginActivity and
     * finishing.
     */
    private fun goToLoginScreen() {
        val goMain = Intent(this@LoadingActivity, LoginActivity::class.java)
        val handler = Handler()

        handler.postDelayed({
            startActivity(goMain)
            finish()
        }, 1000)
    }

    /**
     * Not cancelable and with a single button, so an outdated app cannot continue past this
     * screen. The button opens the store URL, formed from the play_store_url resource followed by
     * the package name, and then finishes.
     */
    private fun showUpdateDialog(message: String) {
        val builder = AlertDialog.Builder(this@LoadingActivity)
        builder.setCancelable(false)
        builder.setTitle("Er is een update beschikbaar!")
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.popup_update_newversion), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(getString(R.string.play_store_url) + applicationContext.packageName)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        updateDialog = builder.create()
        updateDialog!!.show()
    }

    /**
     * Also not cancelable. Its only button dismisses the dialog and closes the activity, so the
     * app cannot be used during maintenance.
     */
    private fun showMaintenanceDialog(message: String?) {
        val builder = AlertDialog.Builder(this@LoadingActivity)
        builder.setCancelable(false)
        builder.setTitle("Gepland onderhoud")
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.exit), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                try {
                    dialog.dismiss()
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        updateDialog = builder.create()
        updateDialog!!.show()
    }

    companion object {

        internal val TAG = "TAG_LOADING_ACTIVITY"
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        /**
         * Container ID passed to ContainerOpener.openContainer in handleTagManager.
         */
        private val CONTAINER_ID = "GTM-XXXXXXX"
    }


}
