/*
 * Fills the three TextView fields of an Announcement.ViewHolder from a row view when constructed,
 * and sets them back to null in unbind. Each lookup is optional, so a missing id leaves its field
 * null instead of failing here.
 */
package com.sysavan.afgeprijsdstore.models

import android.support.annotation.UiThread
import android.view.View
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.sysavan.afgeprijsdstore.R

/**
 * Binds the views of a single announcement row to its view holder.
 */
class `Announcement$ViewHolder_ViewBinding` @UiThread
constructor(target: Announcement.ViewHolder, source: View) : Unbinder {

    // This keeps the holder only until unbind. Nulling it marks the bindings as cleared.
    private var target: Announcement.ViewHolder? = target

    init {
        target.announcementTitle = Utils.findOptionalViewAsType(source, R.id.announcement_title, "field 'announcementTitle'", TextView::class.java)
        target.announcementDate = Utils.findOptionalViewAsType(source, R.id.announcement_date, "field 'announcementDate'", TextView::class.java)
        target.announcementMessage = Utils.findOptionalViewAsType(source, R.id.announcement_message, "field 'announcementMessage'", TextView::class.java)
    }

    override fun unbind() {
        // A second unbind call finds target null and throws.
        val target = this.target ?: throw IllegalStateException("Bindings already cleared.")
        this.target = null

        target.announcementTitle = null
        target.announcementDate = null
        target.announcementMessage = null
    }
}
