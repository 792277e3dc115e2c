/*
 * Sets up process-wide state once at startup: the default Realm configuration, the private
 * "overstock" preferences store, a Gson that reads only @Expose fields, and the default font. It
 * then restores the shared ApplicationData from the JSON stored under "app_state", or creates a
 * new one. Both live in companion lateinit fields, so the getters and saveState need onCreate to
 * have run first.
 */
package com.sysavan.afgeprijsdstore

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.support.multidex.MultiDex
import com.sysavan.afgeprijsdstore.models.ApplicationData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.tagmanager.ContainerOpener
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlin.jvm.Transient
import kotlin.jvm.Volatile
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class ShopClient : Application() {


    @Volatile
    var mContainer: ContainerOpener.ContainerFuture? = null
    var latestProductImage: Bitmap? = null
    var latestUserImage: Bitmap? = null
    var latestUserLocImage: Bitmap? = null
    internal var SUPERMARKET_KEY = "supermarket_id"
    internal var SUPERMARKET_CHAIN_KEY = "supermarket_chain_id"
    val preferences: SharedPreferences
        get() = prefs

    /**
     * Each access calls edit() and returns a new Editor, so changes persist only if the caller
     * applies or commits that same object.
     */
    val prefEditor: SharedPreferences.Editor
        get() = prefs.edit()


    private var gson: Gson? = null

    /**
     * Gets the [ApplicationData] instance for accessing application specific data.
     * @return The globally configured [ApplicationData] instance
     */
    val appData: ApplicationData
        get() = appdata

    val savedSupermarketID: String?
        get() = preferences.getString(SUPERMARKET_KEY, null)

    val savedSupermarketChainID: String?
        get() = preferences.getString(SUPERMARKET_CHAIN_KEY, null)

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        Realm.init(this)
        val config = RealmConfiguration.Builder().build()
        Realm.setDefaultConfiguration(config)

        prefs = getSharedPreferences("overstock", Context.MODE_PRIVATE)

        gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/proxima.otf")
                .build())

        // A stored 0 counts the same as no value, so the discount is rewritten to 35 on every
        // start while it reads 0.
        if (prefs.getInt("default_discount", 0) == 0) {
            prefs.edit().putInt("default_discount", 35).apply()
        }

        // An empty string, the fallback when nothing was saved, takes the new-instance branch; a
        // parsed instance is handed the application context again.
        val state = prefs.getString("app_state", "")
        if (state!!.isNotEmpty()) {
            appdata = gson!!.fromJson<ApplicationData>(state, ApplicationData::class.java)
            appdata.setContext(this)
        } else {
            appdata = ApplicationData(baseContext)
        }
    }

    fun setSupermarketID(smNid:String) {
        preferences.edit().putString(SUPERMARKET_KEY,smNid).apply()
    }

    fun setSupermarketChainID(smchNid:String) {
        preferences.edit().putString(SUPERMARKET_CHAIN_KEY,smchNid).apply()
    }


    companion object {

        lateinit var prefs: SharedPreferences
        @Transient lateinit var appdata: ApplicationData

        /**
         * Delegates to the current ApplicationData and throws if onCreate has not yet assigned it.
         */
        fun saveState() {
                appdata.saveState()
        }
    }
}
