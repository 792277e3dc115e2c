/*
 * Models an ingredient that Gson parses from a title and nid, and also serves as a FastAdapter
 * list row that names its own layout, type id and view holder. The holder binds its title and
 * checkbox through ButterKnife once, when it is built, and hides the checkbox. Each bind shows the
 * item's title, and unbind clears it so a recycled row shows no stale text.
 */
package com.sysavan.afgeprijsdstore.models

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.sysavan.afgeprijsdstore.R
import com.google.gson.annotations.SerializedName
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import java.io.Serializable

import kotlin.jvm.JvmField

class MenuIngredient : AbstractItem<MenuIngredient, MenuIngredient.ViewHolder>(), Serializable {

    @SerializedName("node_title")
    var nodeTitle : String? = null

    @SerializedName("nid")
    var nid : String? = null

    override fun toString(): String {
        return "MenuIngredient{" +
                "nid = '" + nid + '\'' +
                ",node_title = '" + nodeTitle + '\'' +
                "}"
    }

    override fun getViewHolder(view: View): ViewHolder {
        return ViewHolder(view)
    }

    override fun getLayoutRes(): Int {
        return R.layout.menu_ingredient_select_recycler_item
    }

    /**
     * Reuses the title view id as the item type that FastAdapter uses to tell row kinds apart.
     */
    override fun getType(): Int {
        return R.id.menu_ingredient_item_title
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<MenuIngredient>(view) {

        @JvmField
        @BindView(R.id.menu_ingredient_item_title)
        var ingredient_title : TextView? = null

        @JvmField
        @BindView(R.id.menu_ingredient_item_checkbox)
        var box : CheckBox? = null

        init {
            // Fills box and ingredient_title, so it must come before box is touched; box must
            // exist in the layout or the next line throws.
            ButterKnife.bind(this, view)
            box!!.visibility = View.GONE
        }

        override fun bindView(item: MenuIngredient, payloads: List<Any>) {
            // Hidden again on every bind, since rows get recycled.
            box!!.visibility = View.GONE
            ingredient_title!!.text = item.nodeTitle
        }

        override fun unbindView(item: MenuIngredient) {
            ingredient_title!!.text = null
        }

    }
}
