/*
 * Holds one supermarket record as a Realm object whose fields are all nullable strings, each
 * marked @Expose for Gson. Coordinates, flags, dates and prices are stored as text, so any numeric
 * or boolean meaning must be parsed from them.
 */
package com.sysavan.afgeprijsdstore.models

import com.google.gson.annotations.Expose
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Declared open because Realm subclasses model classes with generated proxies.
 */
open class SupermarketObject : RealmObject() {

    /**
     * As primary key, nid allows at most one stored object per value.
     */
    @Expose
    @PrimaryKey
    var nid: String? = null
    @Expose
    var node_title: String? = null
    @Expose
    var adress: String? = null
    @Expose
    var zipcode: String? = null
    @Expose
    var city: String? = null
    @Expose
    var createdAt: String? = null
    @Expose
    var updatedAt: String? = null
    @Expose
    var lat: String? = null
    @Expose
    var lon: String? = null
    @Expose
    var email: String? = null
    @Expose
    var phoneNo: String? = null
    @Expose
    var ChainID: String? = null
    @Expose
    var storeimage: String? = null
    @Expose
    var supermarketMessage: String? = null
    @Expose
    var schedule: String? = null
    @Expose
    var hasbeacons: String? = null

    // Values shorter than three characters are treated as unset.
    @Expose
    var unlimtht: String? = null
        get() = if (field == null) null else {
            // A two-character value such as "12" reads back as null, while "123" is returned
            // unchanged.
            if (field!!.length >= 3) field else null
        }

    @Expose
    var type: String? = null
    @Expose
    var early_expiration_date: String? = null
    @Expose
    var box_enabled: String? = null
    @Expose
    var has_vouchers: String? = null
    @Expose
    var can_use_percentages: String? = null
    @Expose
    var prices: String? = null

}
