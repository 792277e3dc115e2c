/*
 * Holds a shop user as parsed by Gson from @Expose fields, with most profile values wrapped in
 * containers whose und list holds NidObject entries. The derived properties and the two setters
 * all use the first und entry, so each container they touch must be non-null and have a non-empty
 * list or they throw. The role checks scan the values of the roles map.
 */
package com.sysavan.afgeprijsdstore.models

import android.util.Log

import com.google.gson.annotations.Expose

class ShopUserObject
{
    @Expose
    var uid: String? = null
    @Expose
    var userRegistrationName: String?=null
        private set
    @Expose
    var roles: Map<String, String>? = null
    @Expose
    var mail:String? = null
    @Expose
    private var field_discount_percentage: DataContainer? = null

    @Expose
    private var field_phone_number: DataContainer? = null
    @Expose
    private var field_supermarketchain: DataContainer? = null
    @Expose
    private var field_supermarket: DataContainer? = null
    @Expose
    private var field_user_name: DataContainer? = null
    @Expose
    private var field_user_image: DataContainer? = null


    // The match is a case-insensitive substring test on each value, so a role "AccountManager"
    // lowercases to "accountmanager" and makes both isManager and isAccountManager true. Both
    // checks throw if roles is null.
    val isManager: Boolean
        get()
        {
            for ((_, value) in roles!!)
            {
                if (value.toLowerCase().contains("manager"))
                    return true


            }
            return false
        }

    val isAccountManager: Boolean
        get()
        {
            for ((_, value) in roles!!) {
                Log.d("Account", "isAccountManager: Entry is $value")
                if (value.toLowerCase().contains("accountmanager"))
                    return true
            }
            return false
        }

    // Reads index 0 of und, so an empty list throws IndexOutOfBoundsException.
    val userImage: String?
        get() = field_user_image!!.und[0].value


    val discountPercentage: String?
        get() = field_discount_percentage!!.und[0].value

    val userFullName: String?
        get() = field_user_name!!.und[0].value


    // References to other nodes are read from nid, while plain profile values are read from value.
    val supermarketID: String?
        get() = field_supermarket!!.und[0].nid

    val phoneNumber:String?
        get() = field_phone_number!!.und[0].value

    val supermarketChainID:String?
        get() = field_supermarketchain!!.und[0].nid

    // Overwrites the existing first entry in place and never creates a container or entry.
    fun setUserImage(imageURL: String?)
    {
        this.field_user_image!!.und[0].value = imageURL
    }

    fun setDiscountPercentage(discountPercent: String?)
    {
        this.field_discount_percentage!!.und[0].value = discountPercent
    }

    // Wraps the und list, where each entry carries either an nid reference or a plain value,
    // depending on the field.
    inner class DataContainer
    {
        @Expose
        lateinit var und: List<NidObject>

    }

    inner class NidObject
    {
        @Expose
        var nid: String? = null
        @Expose
        var value: String? = null

    }
}
