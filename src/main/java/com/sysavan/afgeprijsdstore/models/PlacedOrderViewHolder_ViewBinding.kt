/*
 * Binds the four PlacedOrder.ViewHolder view fields to views found by id in the row, and clears
 * them again on unbind. The constructor does all lookups at once. unbind may run only once per
 * instance.
 */
package com.sysavan.afgeprijsdstore.models

import android.support.annotation.UiThread
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.sysavan.afgeprijsdstore.R

// ButterKnife resolves this class by name from the bound class name.
class `PlacedOrder$ViewHolder_ViewBinding` @UiThread constructor(target: PlacedOrder.ViewHolder, source: View) : Unbinder {
    private var target: PlacedOrder.ViewHolder? = null

    init {
        this.target = target

        // The optional lookup yields null when the id is absent from the row instead of failing,
        // which is why the holder's fields are nullable.
        target.rowOrderCode = Utils.findOptionalViewAsType(source, R.id.row_order_code, "field 'rowOrderCode'", TextView::class.java)
        target.rowOrderItems = Utils.findOptionalViewAsType(source, R.id.row_order_items, "field 'rowOrderItems'", LinearLayout::class.java)
        target.timestamp = Utils.findOptionalViewAsType(source, R.id.order_timestamp, "field 'timestamp'", TextView::class.java)
        target.orderPickupTime = Utils.findOptionalViewAsType(source, R.id.order_pickup_time, "field 'orderPickupTime'", TextView::class.java)
    }

    override fun unbind() {
        // Because target is nulled just after, a second unbind call throws.
        val target = this.target ?: throw IllegalStateException("Bindings already cleared.")

        this.target = null

        target.rowOrderCode = null
        target.rowOrderItems = null
        target.timestamp = null
        target.orderPickupTime = null
    }
}
