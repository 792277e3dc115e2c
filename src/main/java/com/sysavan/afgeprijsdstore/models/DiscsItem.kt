/*
 * Gson model for one discount entry, keeping discount, quantity and description as nullable
 * strings that toString prints together.
 */
package com.sysavan.afgeprijsdstore.models

import com.google.gson.annotations.SerializedName

class DiscsItem {

    @SerializedName("discount")
    var discount: String? = null

    @SerializedName("quant")
    var quant: String? = null

    @SerializedName("description")
    var description: String? = null

    override fun toString(): String {
        return "DiscsItem(discount=$discount, quant=$quant, description=$description)"
    }

}
