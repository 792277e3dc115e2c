/*
 * Holds a single app-wide configuration, parsed once from the JSON text stored under the "config"
 * preference. It exposes the general.chains_on_new list as strings.
 */
package com.sysavan.afgeprijsdstore.models

import android.content.Context
import android.util.Log

import com.sysavan.afgeprijsdstore.ShopClient

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppConfig {

    private var configString: String? = null
    private var configJson: JSONObject? = null

    /**
     * Returns null when the stored text did not parse, or when "general" or "chains_on_new" is
     * missing or of the wrong type.
     */
    val chainsOnNewBackend: Array<String?>?
        get() {
            if (configJson != null) {
                try {
                    return configJson!!.getJSONObject("general")
                            .getJSONArray("chains_on_new").toStringArray()

                } catch (e: JSONException) {
                    Log.e(TAG, "JSON error in app config")
                    e.printStackTrace()
                }

            }
            return null
        }

    private fun JSONArray.toStringArray(): Array<String?> {
        // Each element becomes its string form through optString.
        return Array(length()) { i -> optString(i) }
    }


    companion object {

        private val TAG = AppConfig::class.java.simpleName

        private var appConfig: AppConfig? = null

        fun getInstance(context: Context): AppConfig {
            if (appConfig == null) {
                appConfig = AppConfig()
                // The preference is read only on the first call, so later changes to it are not
                // seen by the existing instance.
                appConfig!!.configString = ShopClient.prefs.getString("config", "")
                try {
                    appConfig!!.configJson = JSONObject(appConfig!!.configString)
                } catch (e: JSONException) {
                    // If parsing fails, configJson stays null and every later chainsOnNewBackend
                    // call returns null.
                    Log.e(TAG, "JSON error in app config")
                }

                return appConfig!!
            }
            return appConfig!!
        }

    }
}
