/*
 * Describes one discount record whose @Expose fields map to JSON through Gson, with prices held as
 * text. Each price getter swaps a decimal comma for a dot, stores that back and parses it,
 * returning either a Double or a currency-formatted string. The Date setters format through the
 * locale of the attached context, so context must be assigned before setCreatedAt or setEndDate
 * runs.
 */
package com.sysavan.afgeprijsdstore.models

import android.content.Context

import com.google.gson.annotations.Expose

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

class HistoryDiscountObject {

    /**
     * Has no backing field; reads and writes go to discount_imageurl, and assigning null throws.
     */
    var imageurl: String?
        get() = getImageurl_discount()
        set(imageurl) {
            setImageurl_discount(imageurl!!)
        }

    @Expose
    var nid: Int = 0

    @Expose
    var title: String? = null

    @Expose
    var views: String? = null

    @Expose
    private var newPrice: String? = null

    @Expose
    private var oldPrice: String? = null

    @Expose
    var currency = "€"

    @Expose
    var percentage: Double = 0.0

    @Expose
    var productId: String? = null
        set(prodNid) {
            // Keeps the value wrapped, so assigning 42 stores "[nid:42]" and reading returns that
            // text.
            field = "[nid:$prodNid]"
        }

    @Expose
    var supermarketId: String? = null
        set(supermarketNid) {
            // Wrapped like productId: 7 is stored as "[nid:7]".
            field = "[nid:$supermarketNid]"
        }

    @Expose
    var createdAt: String? = null

    @Expose
    var startDate: String? = null

    @Expose
    var endDate: String? = null

    @Expose
    var quantityStart: Int = 0
        /**
         * The setter is private and nothing here calls it, so other code can only read this value.
         */
        private set

    @Expose
    var quantityRemaining: Int = 0
        private set

    @Expose
    private var updatedAt: String? = null

    @Expose
    var extra: String? = null

    @Expose
    var fresh_or_frozen: String? = null

    @Expose
    var ean: String? = null


    @Expose
    var product_description: String? = null

    @Expose
    var discount_imageurl: String? = null

    @Expose
    var product_eanCode: String? = null


    @Expose
    var product_supermarketChainID: String? = null


    var context: Context? = null


    fun setCreatedAt(date: Date) {
        // The quoted dash is a literal, giving month/day/year, a dash, then 24-hour time.
        val format = SimpleDateFormat("MM/dd/yyyy '-' HH:mm", this.context!!.resources.configuration.locale)
        createdAt = format.format(date)
    }

    fun setEndDate(date: Date) {
        val format = SimpleDateFormat("MM/dd/yyyy '-' HH:mm", this.context!!.resources.configuration.locale)
        endDate = format.format(date)
    }

    fun getNewPrice(): Double {
        // Saves the dot form back to the field, so '4,99' becomes '4.99' here and for later reads.
        this.newPrice = this.newPrice!!.replace(",", ".")
        return java.lang.Double.parseDouble(this.newPrice)
    }

    fun getOldPrice(): Double {
        this.oldPrice = this.oldPrice!!.replace(",", ".")
        return java.lang.Double.parseDouble(this.oldPrice)
    }


    fun getNewPrice(withCurrencySymbol: Boolean): String {
        var price: String
        this.newPrice = this.newPrice!!.replace(",", ".")
        // Takes the default locale's currency format and blanks its symbol so only digits and
        // separators remain; the euro sign is added in front by hand when requested.
        val numberFormat = NumberFormat.getCurrencyInstance()
        val decimalFormat = numberFormat as DecimalFormat
        val formatSymbols = decimalFormat.decimalFormatSymbols
        formatSymbols.currencySymbol = ""
        decimalFormat.decimalFormatSymbols = formatSymbols

        if (withCurrencySymbol)
            price = "€ " + numberFormat.format(java.lang.Double.parseDouble(this.newPrice))
        else
            price = numberFormat.format(java.lang.Double.parseDouble(this.newPrice))


        return price
    }

    fun getOldPrice(withCurrencySymbol: Boolean): String {
        var price: String
        // Same steps as getNewPrice(Boolean), applied to oldPrice.
        this.oldPrice = this.oldPrice!!.replace(",", ".")
        val numberFormat = NumberFormat.getCurrencyInstance()
        val decimalFormat = numberFormat as DecimalFormat
        val formatSymbols = decimalFormat.decimalFormatSymbols
        formatSymbols.currencySymbol = ""
        decimalFormat.decimalFormatSymbols = formatSymbols

        if (withCurrencySymbol)
            price = "€ " + numberFormat.format(java.lang.Double.parseDouble(this.oldPrice))
        else
            price = numberFormat.format(java.lang.Double.parseDouble(this.oldPrice))


        return price
    }

    fun getImageurl_discount(): String? {
        return discount_imageurl
    }

    fun setImageurl_discount(imageurl_discount: String) {
        discount_imageurl = imageurl_discount
    }

}
