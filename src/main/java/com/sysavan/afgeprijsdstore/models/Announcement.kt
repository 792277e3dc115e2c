/*
 * An announcement parsed by Gson that also acts as a FastAdapter list item. The adapter gets the
 * layout from getLayoutRes and creates a ViewHolder through getViewHolder. ButterKnife fills the
 * holder's text views. bindView copies the title, creation date and message into them, and
 * unbindView clears them when the row is released.
 */
package com.sysavan.afgeprijsdstore.models

import android.view.View
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.sysavan.afgeprijsdstore.R
import com.google.gson.annotations.SerializedName
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import kotlin.jvm.JvmField

class Announcement : AbstractItem<Announcement, Announcement.ViewHolder>() {


    @SerializedName("date_ended")
    var dateEnded: String? = null

    @SerializedName("announ_title")
    var announTitle: String? = null

    @SerializedName("nid")
    var nid: String? = null

    @SerializedName("beheer_only")
    var beheerOnly: String? = null

    @SerializedName("datecreated")
    var datecreated: String? = null

    @SerializedName("message")
    var message: String? = null


    override fun toString(): String {
        return "Announcement{" +
                "date_ended = '" + dateEnded + '\'' +
                ",announ_title = '" + announTitle + '\'' +
                ",nid = '" + nid + '\'' +
                ",beheer_only = '" + beheerOnly + '\'' +
                ",datecreated = '" + datecreated + '\'' +
                ",message = '" + message + '\'' +
                "}"
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_item_announcement
    }

    /**
     * The id of the title view doubles as the item's view-type value, so all announcements share
     * one type.
     */
    override fun getType(): Int {
        return R.id.announcement_title
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<Announcement>(view) {
        @BindView(R.id.announcement_title)
        @JvmField
        var announcementTitle: TextView? = null
        @BindView(R.id.announcement_date)
        @JvmField
        var announcementDate: TextView? = null
        @BindView(R.id.announcement_message)
        @JvmField
        var announcementMessage: TextView? = null

        /**
         * Fills the three fields from the view. bindView and unbindView use !!, so they throw if a
         * view is absent.
         */
        init {
            ButterKnife.bind(this, view)
        }

        override fun bindView(item: Announcement, payloads: List<Any>) {
            announcementTitle!!.text = item.announTitle
            // The row shows datecreated. dateEnded, nid and beheerOnly are not displayed.
            announcementDate!!.text = item.datecreated
            announcementMessage!!.text = item.message
        }

        override fun unbindView(item: Announcement) {
            // Clearing the texts keeps a recycled row from showing the previous announcement.
            announcementTitle!!.text = null
            announcementDate!!.text = null
            announcementMessage!!.text = null
        }
    }
}
