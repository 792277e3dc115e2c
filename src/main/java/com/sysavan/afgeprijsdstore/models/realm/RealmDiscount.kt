/*
 * Maps discounts between the in-memory DiscountObject and a Realm-persisted row that keeps every
 * field as a nullable string. fromDiscountObject turns the numeric fields into text before
 * storage. toDiscountObject parses that text back, normalising decimal commas to dots on the way.
 * Only the fields assigned in fromDiscountObject are filled when converting in that direction; all
 * others stay null.
 */
package com.sysavan.afgeprijsdstore.models.realm

import android.content.Context
import com.sysavan.afgeprijsdstore.models.DiscountObject
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm persists subclasses of RealmObject, and in Kotlin such classes must be open so that Realm
 * can subclass them.
 */
open class RealmDiscount : RealmObject() {

    /**
     * As the primary key, nid identifies the row, so two stored discounts cannot share the same
     * nid.
     */
    @PrimaryKey
    var nid: String? = null
    var node_title: String? = null
    var node_changed: String? = null
    var node_created: String? = null

    /**
     * Both conversions use only beaconcheck_new; beaconcheck is otherwise read only by toString.
     */
    var beaconcheck: String? = null
    var beaconcheck_new: String? = null
    var beaconid: String? = null
    var createdat: String? = null
    var currency: String? = null
    var endDate: String? = null
    var extra: String? = null
    var fresh_or_frozen: String? = null
    var imageurl: String? = null
    var imageurl_dir: String? = null
    var newPrice: String? = null
    var oldPrice: String? = null
    var percentage: String? = null
    var productId: String? = null
    var quantityCurrent: String? = null
    var quantityTot: String? = null
    var startDate: String? = null
    var supermarketID: String? = null
    var updatedat: String? = null

    var description: String? = null
    var views: String? = null
    var prod_description: String? = null
    var prod_ean: String? = null
    var prod_title: String? = null
    var prod_chainid: String? = null
    var systemName: String? = null
    var pickup_start: String? = null
    var pickup_end: String? = null
    var disc_description: String? = null

    companion object {
        /**
         * Returns a new unmanaged instance. It is not written to Realm until the caller stores it.
         */
        fun fromDiscountObject(discount: DiscountObject): RealmDiscount {
            val dRealm = RealmDiscount()

            dRealm.node_title = discount.title
            // The source's beaconcheck value is kept in beaconcheck_new, not beaconcheck.
            dRealm.beaconcheck_new = discount.beaconcheck
            dRealm.beaconid = discount.beaconID
            dRealm.createdat = discount.createdAt
            dRealm.currency = discount.currency
            dRealm.prod_ean = discount.ean
            dRealm.endDate = discount.endDate
            dRealm.extra = discount.extra
            dRealm.fresh_or_frozen = discount.fresh_or_frozen
            dRealm.imageurl = discount.imageurl
            dRealm.newPrice = discount.unformattedNewPrice
            // Numbers are stored as their toString text; for example, a percentage of 12.5 is
            // stored as "12.5".
            dRealm.nid = discount.nid.toString()
            dRealm.oldPrice = discount.unformattedOldPrice
            dRealm.percentage = discount.percentage.toString()
            dRealm.productId = discount.productId
            dRealm.quantityCurrent = discount.quantityCurrent.toString()
            dRealm.quantityTot = discount.quantityTot.toString()
            dRealm.startDate = discount.startDate
            dRealm.supermarketID = discount.supermarketId
            dRealm.views = discount.views

            return dRealm
        }
    }

    /**
     * Throws if newPrice, oldPrice or percentage is null. Throws if nid or either quantity is null
     * or not an integer string.
     */
    fun toDiscountObject(context: Context): DiscountObject {
        val discount = DiscountObject()

        discount.setTitle(node_title)
        discount.setBeaconcheck(beaconcheck_new)
        discount.setBeaconid(beaconid)
        discount.setContext(context)
        discount.setCreatedAt(createdat)
        discount.setCurrency(currency)
        discount.setEan(prod_ean)
        discount.setEndDate(endDate)
        discount.setExtra(extra)
        discount.setFresh_or_frozen(fresh_or_frozen)
        discount.setImageurl(imageurl)
        // A stored "1,99" becomes "1.99" before being passed to the setter.
        discount.setNewPrice(newPrice!!.replace(",", "."))
        // parseInt accepts only whole-number text, so "42" works but "42.0" throws
        // NumberFormatException.
        discount.setNid(Integer.parseInt(nid))
        discount.setOldPrice(oldPrice!!.replace(",", "."))
        // For example, "12,5" becomes "12.5" and is then parsed as 12.5.
        discount.setPercentage(percentage!!.replace(",", ".").toDouble())
        discount.setProductId(productId)
        // The quantities were stored with Int toString, such as "3", so they parse back without
        // change.
        discount.setQuantityCurrent(Integer.parseInt(quantityCurrent))
        discount.setQuantityTot(Integer.parseInt(quantityTot))
        discount.setStartDate(startDate)
        discount.setSupermarketId(supermarketID)
        discount.setViews(views)
        discount.setPickup_start(pickup_start)
        discount.setPickup_end(pickup_end)
        discount.setDiscount_description(disc_description)

        return discount
    }

    /**
     * Prints the stored fields, including the null ones, as raw strings; for debugging and
     * logging.
     */
    override fun toString(): String {
        return "RealmDiscount(nid=$nid, node_title=$node_title, node_changed=$node_changed, node_created=$node_created" +
                ", beaconcheck=$beaconcheck, beaconcheck_new=$beaconcheck_new, beaconid=$beaconid, createdat=$createdat" +
                ", currency=$currency, endDate=$endDate, extra=$extra, fresh_or_frozen=$fresh_or_frozen, imageurl=$imageurl" +
                ", imageurl_dir=$imageurl_dir, newPrice=$newPrice, oldPrice=$oldPrice, percentage=$percentage, productId=$productId" +
                ", quantityCurrent=$quantityCurrent, quantityTot=$quantityTot, startDate=$startDate, supermarketID=$supermarketID" +
                ", updatedat=$updatedat, description=$description, views=$views, prod_description=$prod_description" +
                ", prod_ean=$prod_ean, prod_title=$prod_title, prod_chainid=$prod_chainid, systemName=$systemName" +
                ", pickup_start=$pickup_start, pickup_end=$pickup_end)"
    }

}
