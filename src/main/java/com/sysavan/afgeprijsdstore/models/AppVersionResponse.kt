/*
 * Holds an app version-check response that Gson fills from JSON, and compares its online version
 * against a local dotted version string.
 */
package com.sysavan.afgeprijsdstore.models

import com.google.gson.annotations.SerializedName

class AppVersionResponse {

    @SerializedName("android_updmsg_beheer")
    val message: String? = null

    @SerializedName("android_version_beheer")
    val version: String? = null

    @SerializedName("check_title")
    val title: String? = null

    /**
     * Needs version to be set. It compares the dot-separated parts as integers, so online 1.10
     * against local 1.9 compares 10 with 9 and returns true, while identical versions end at
     * false.
     */
    fun isLocalVersionToOld(oldVers: String): Boolean {
        val onlineVersionList = version!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val localVersionList = oldVers.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // The first differing part decides which version is newer
        for (i in onlineVersionList.indices) {
            val onlinePart = Integer.parseInt(onlineVersionList[i])
            val localPart = Integer.parseInt(localVersionList[i])
            if (onlinePart != localPart) {
                return onlinePart > localPart
            }
        }
        return false
    }
}
