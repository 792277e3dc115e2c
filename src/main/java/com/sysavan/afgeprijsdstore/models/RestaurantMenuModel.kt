/*
 * Describes one restaurant menu offer parsed from JSON, and also acts as a FastAdapter list row,
 * so a parsed list can be shown directly. Gson fills the fields through the @SerializedName keys,
 * and Java serialization is also supported. FastAdapter asks the item for its layout and type,
 * creates a ViewHolder from the inflated view, and then calls bindView with the item. bindView
 * sets the title text and starts a Glide image load. unbindView clears both views when the row is
 * recycled.
 */
package com.sysavan.afgeprijsdstore.models

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sysavan.afgeprijsdstore.R
import com.google.gson.annotations.SerializedName
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import java.io.Serializable

class RestaurantMenuModel : AbstractItem<RestaurantMenuModel, RestaurantMenuModel.ViewHolder>(), Serializable
{
    @SerializedName("menuList")
    var menuList: List<String>? = null
    @SerializedName("quantityTot")
    var quantityTot: String? = null
    @SerializedName("endDate")
    var endDate: String? = null
    @SerializedName("oldPrice")
    var oldPrice: String? = null
    @SerializedName("node_created")
    var nodeCreated: String? = null
    @SerializedName("nid")
    var nid: String? = null
    @SerializedName("quantityCurrent")
    var quantityCurrent: String? = null
    @SerializedName("node_title")
    var nodeTitle: String? = null
    // The "0.00" default stays when the JSON has no newPrice key, because Gson builds the object
    // through its no-argument constructor.
    @SerializedName("newPrice")
    var newPrice: String? = "0.00"
    @SerializedName("supermarketID")
    var supermarketID: String? = null
    @SerializedName("imageurl")
    var imageurl: String? = null
    @SerializedName("percentage")
    var percentage: String? = null
    @SerializedName("menu_items")
        var menuItems: String? = null
    @SerializedName("discount_description")
        var discountDescription: String? = null
    @SerializedName("node_changed")
        var nodeChanged: String? = null
    @SerializedName("startDate")
    var startDate: String? = null



    // Prints every field under its JSON key name except the camel-case ones, and absent values
    // appear as the text null.
    override fun toString(): String
    {
        return "RestaurantMenuModel{" +
                "menuList = '" + menuList + '\'' +
                ",quantityTot = '" + quantityTot + '\'' +
                ",endDate = '" + endDate + '\'' +
                ",oldPrice = '" + oldPrice + '\'' +
                ",node_created = '" + nodeCreated + '\'' +
                ",nid = '" + nid + '\'' +
                ",quantityCurrent = '" + quantityCurrent + '\'' +
                ",node_title = '" + nodeTitle + '\'' +
                ",newPrice = '" + newPrice + '\'' +
                ",supermarketID = '" + supermarketID + '\'' +
                ",imageurl = '" + imageurl + '\'' +
                ",percentage = '" + percentage + '\'' +
                         ",menu_items = '" + menuItems + '\'' +
                         ",discount_description = '" + discountDescription + '\'' +
                         ",node_changed = '" + nodeChanged + '\'' +
                         ",startDate = '" + startDate + '\'' +
                         "}"
    }

    override fun getViewHolder(v: View): ViewHolder
    {
        return ViewHolder(v)
    }


    // This layout must contain restaurant_menu_title and restaurant_menu_image, because the
    // ViewHolder binds to both IDs.
    override fun getLayoutRes(): Int
    {
        return R.layout.menu_list_item
    }

    // An ID resource works as the type key because it is a unique int, so FastAdapter keeps these
    // rows apart from other item types.
    override fun getType(): Int
    {
        return R.id.restaurant_menu_title
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<RestaurantMenuModel>(view)
    {
        @BindView(R.id.restaurant_menu_title)
        @JvmField
        var menuTitle: TextView? = null
        @BindView(R.id.restaurant_menu_image)
        @JvmField
        var menuImage: ImageView? = null

        /**
         * Binding happens once in the constructor, so both view fields are set before any bindView
         * call.
         */
        init
        {
            ButterKnife.bind(this, view)
        }

        /**
         * The !! operators throw if either view was not found in the inflated layout.
         */
        override fun bindView(item: RestaurantMenuModel, payloads: List<Any>)
        {
            menuTitle!!.text = item.nodeTitle

            // Glide ties the request to the view, and it shows the logo while loading. The logo is
            // also shown when the load fails, including when imageurl is null.
            Glide
                .with(menuImage!!)
                .load(item.imageurl)
                .apply(RequestOptions()
                    .error(R.drawable.nfdwstd_logo_round)
                    .placeholder(R.drawable.nfdwstd_logo_round)
                )
                .into(menuImage!!)
        }


        /**
         * Clearing both views stops a recycled row from briefly showing the previous item's title
         * or image.
         */
        override fun unbindView(item: RestaurantMenuModel)
        {
            menuTitle!!.text = null
            menuImage!!.setImageBitmap(null)
        }


    }
}
