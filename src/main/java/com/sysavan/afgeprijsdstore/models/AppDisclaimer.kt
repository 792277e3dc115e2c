/*
 * Gson model of two disclaimer message texts, a name and an id, where the id stays 0 if
 * "infobeheer_id" is missing.
 */
package com.sysavan.afgeprijsdstore.models

import com.google.gson.annotations.SerializedName

class AppDisclaimer {


    @SerializedName("infobeheer_disclaimer")
    var disclaimer_message: String? = null

    @SerializedName("infobeheer_over")
    var over_message: String? = null

    @SerializedName("infobeheer_id")
    var nid: Int = 0

    @SerializedName("infobeheer_name")
    var name: String? = null

}
