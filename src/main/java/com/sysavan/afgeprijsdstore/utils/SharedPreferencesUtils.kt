/*
 * Holds the preferences file name and the keys for the values stored in it, so that every reader
 * and writer uses the same strings.
 */
package com.sysavan.afgeprijsdstore.utils

object SharedPreferencesUtils {
    /*
     * Shared preferences key
     */
    const val PREFERENCES_KEY = "AfgeprijsdShop_Preferences"

    /*
     * keys for shared preferences
     */
    const val KEY_ACCMNGR_SUPERMARKETS = "mngr_markets"

    const val KEY_USERLOC_NAME = "user_location_name_key"
    const val KEY_USERLOC_IMAGE = "user_location_filename"
    const val KEY_USERLOC_DESC = "user_location_description"

    const val APP_DISCLAIMER_KEY = "app_disclaimer_json"
}
