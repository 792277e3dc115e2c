/*
 * Order record filled by Gson from the serialized names below that also serves as a FastAdapter
 * list item using the row_current_order_item layout. The adapter gets a ViewHolder from
 * getViewHolder and calls bindView to fill the row. The holder's views are bound by ButterKnife
 * when it is built. On each bind it reformats the pickup window from the backend date pattern to a
 * display pattern. It also rebuilds the order's line rows, one inflated order_discount_view per
 * shown entry in discs.
 */
package com.sysavan.afgeprijsdstore.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.sysavan.afgeprijsdstore.R
import com.google.gson.annotations.SerializedName
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import java.text.SimpleDateFormat

import kotlin.jvm.JvmField

class PlacedOrder : AbstractItem<PlacedOrder, PlacedOrder.ViewHolder>() {

    @SerializedName("tCode")
    var tCode: String? = null

    @SerializedName("pickupStart")
    var pickupStart: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("restaurantID")
    var restaurantID: String? = null

    @SerializedName("discs")
    var discs: List<DiscsItem>? = null

    @SerializedName("pickupEnd")
    var pickupEnd: String? = null

    @SerializedName("timestamp")
    var timestamp: String? = null

    override fun getViewHolder(v: View): PlacedOrder.ViewHolder {
        return PlacedOrder.ViewHolder(v)
    }

    override fun toString(): String {
        return "PlacedOrder(tCode=$tCode, pickupStart=$pickupStart, name=$name, restaurantID=$restaurantID, discs=$discs, pickupEnd=$pickupEnd, timestamp=$timestamp)"
    }

    override fun getLayoutRes(): Int = R.layout.row_current_order_item

    /**
     * The item type is a view id, reused as an identifier for this kind of row.
     */
    override fun getType(): Int = R.id.row_order_code

    class ViewHolder(view: View) : FastAdapter.ViewHolder<PlacedOrder>(view) {

        @BindView(R.id.row_order_code)
        @JvmField
        var rowOrderCode: TextView? = null

        @BindView(R.id.row_order_items)
        @JvmField
        var rowOrderItems: LinearLayout? = null

        @BindView(R.id.order_timestamp)
        @JvmField
        var timestamp : TextView? = null

        @BindView(R.id.order_pickup_time)
        @JvmField
        var orderPickupTime : TextView? = null

        /**
         * Each holder has its own parser and formatter instance, because SimpleDateFormat keeps
         * mutable state while parsing and formatting.
         */
        private val backendDateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        private val pickupTimeFormatter = SimpleDateFormat("dd-MM-yyyy HH:mm")

        init {
            ButterKnife.bind(this, view)
        }

        override fun bindView(item: PlacedOrder, payloads: List<Any>) {
            rowOrderCode!!.text = item.tCode
            timestamp?.text = "Besteld om ${item.timestamp}"
            // If pickupStart or pickupEnd is null or does not match the backend pattern, parse
            // throws and the pickup text is blanked. On success the seconds are dropped and the
            // day comes first, so a start of day 5, month 3 at 17:30:00 is shown as 05-03-yyyy
            // 17:30.
            try {
                orderPickupTime!!.text = "Ophalen tussen ${pickupTimeFormatter.format(backendDateParser.parse(item.pickupStart))} en ${pickupTimeFormatter.format(backendDateParser.parse(item.pickupEnd))}"
            } catch (e: Exception) {
                e.printStackTrace()
                orderPickupTime!!.text = ""
            }

            // Holders are recycled between orders, so the previous order's line rows must be
            // cleared before adding new ones.
            rowOrderItems?.removeAllViews()
            item.discs!!.forEach {
                // Entries whose discount text contains "Besteld om" get no row. A null discount
                // throws here.
                if(!it.discount!!.contains("Besteld om")) {
                    val view = (itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.order_discount_view, null, false)
                    view.findViewById<TextView>(R.id.order_title).text = it.discount
                    view.findViewById<TextView>(R.id.order_description).text = it.description
                    view.findViewById<TextView>(R.id.order_quantity).text = "${it.quant}x"
                    rowOrderItems?.addView(view)
                }
            }
        }

        /**
         * Only the code and pickup text are cleared; the timestamp and line rows are overwritten
         * on the next bind.
         */
        override fun unbindView(item: PlacedOrder) {
            rowOrderCode!!.text = null
            orderPickupTime!!.text = null
        }
    }

}
