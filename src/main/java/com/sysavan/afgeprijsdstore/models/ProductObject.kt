/*
 * Product record with Gson @Expose fields that turns itself into JSON request bodies by filling
 * format templates kept in string resources. A Context must be supplied, through the Context
 * constructor or setContext, before any JSON builder or Date setter runs, since each reads
 * resources or the locale through context!!. The supermarket chain id is kept both wrapped as
 * "[nid:...]" for the JSON and as given. A separate checked flag is read and written with debug
 * logging.
 */
package com.sysavan.afgeprijsdstore.models

import android.content.Context
import android.util.Log

import com.sysavan.afgeprijsdstore.R
import com.sysavan.afgeprijsdstore.utils.Utils
import com.google.gson.annotations.Expose

import java.text.SimpleDateFormat
import java.util.Date

class ProductObject {

    @Expose
    private var supermarketChainID: String? = null
    /**
     * Holds the id exactly as passed to setSupermarketChainID, while supermarketChainID holds the
     * wrapped form.
     */
    var unformattedSupermarketChainId: String? = null
        private set

    @Expose
    private var updatedAt: String? = null

    @Expose
    var createdAt: String? = null
    private var context: Context? = null
    /**
     * Only the no-arg constructor sets this to false. The Context constructor leaves it null, so
     * isChecked can return null.
     */
    private var checked: Boolean? = null

    @Expose
    var description: String? = null

    @Expose
    var eanCode: String? = null

    @Expose
    var node_title: String? = null

    @Expose
    var originalImageUrl : String? = null
        set(value) {
            if (node_title?.toLowerCase()?.contains("soup") == true) {
                Log.e("", "")
            }
            field = value
        }

    @Expose
    var discount_oldprice: String? = null

    @Expose
    var discount_newprice: String? = null

    @Expose
    var category: String? = null

    @Expose
    var imageurl: String? = null

    @Expose
    var nid: String? = null

    constructor(){
        checked = false
    }
    constructor(context: Context){
        this.context = context
    }

    fun isChecked(): Boolean? {
        Log.d("Product", "isChecked: $node_title checked is $checked")
        return checked
    }

    fun setChecked(checked: Boolean?) {
        this.checked = checked
        Log.d("Product", "setChecked: Setting $node_title checked = $checked")
    }

    fun setContext(con: Context){
        context = con
    }

    /**
     * Title and description go through Utils.jsonEscape. The dates, EAN code, image URL and chain
     * id are inserted unescaped. The argument order must match the placeholders in
     * product_create_json.
     */
    fun createJsonString() : String{

            return context!!.getString(R.string.product_create_json)
                .format(
                    Utils.jsonEscape(node_title),
                    createdAt,
                    updatedAt,
                    Utils.jsonEscape(description),
                    eanCode,
                    imageurl,
                    supermarketChainID
                )
    }

    /**
     * Same template approach without description or image, filling ingredient_create_json.
     */
    fun createIngredientJson() : String{

        return context!!.getString(R.string.ingredient_create_json)
            .format(
                Utils.jsonEscape(node_title),
                createdAt,
                updatedAt,
                eanCode,
                supermarketChainID
            )
    }

    /**
     * Like createJsonString but without the image URL, so its arguments must line up with
     * product_update_json's placeholders.
     */
    fun updateJsonString() : String{

        return context!!.getString(R.string.product_update_json)
            .format(
                Utils.jsonEscape(node_title),
                createdAt,
                updatedAt,
                Utils.jsonEscape(description),
                eanCode,
                supermarketChainID
            )
    }

    /**
     * Formats with the device's configured locale, giving month/day/year, a literal " - ", then
     * 24-hour time, e.g. 03/05/yyyy - 17:30.
     */
    fun setCreatedAt(date: Date){
        createdAt = SimpleDateFormat(
            "MM/dd/yyyy '-' HH:mm",
            context!!.resources.configuration.locale
        ).format(date)
    }

    fun getUpdatedAt(): String? {
        return updatedAt
    }

    fun setUpdatedAt(date: Date){
        updatedAt = SimpleDateFormat(
            "MM/dd/yyyy '-' HH:mm",
            context!!.resources.configuration.locale
        ).format(date)
    }

    /**
     * Stores an already formatted string as is, bypassing the Date pattern and needing no Context.
     */
    fun setUpdatedAt(updatedAt: String){
        this.updatedAt = updatedAt
    }

    fun getSupermarketChainID(): String? {
        return supermarketChainID
    }

    fun setSupermarketChainID(supermarketChainID: String){
        // Passing "42" stores "[nid:42]" here and "42" in unformattedSupermarketChainId.
        this.supermarketChainID = "[nid:$supermarketChainID]"
        unformattedSupermarketChainId = supermarketChainID
    }

    // Stores the id as given, without the "[nid:...]" wrapper.
    fun setSupermarketChainIDID(supermarketChainID: String){
        this.supermarketChainID = supermarketChainID
    }

}
