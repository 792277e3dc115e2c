/*
 * Gson fills private _nid from JSON key nid, and nid exposes it read-only.
 */
package com.sysavan.afgeprijsdstore.models

import com.google.gson.annotations.SerializedName

class UpdateResponse {

    @SerializedName("nid")
    private var _nid: String? = null

    val nid: String?
        get() = _nid
}
