/*
 * Sets the ViewHolder's title and image fields by looking up their view IDs, and leaves a field
 * null instead of throwing when its view is absent. unbind nulls both fields and drops the target,
 * so a second call throws IllegalStateException.
 */
package com.sysavan.afgeprijsdstore.models

import android.support.annotation.UiThread
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.sysavan.afgeprijsdstore.R

class `RestaurantMenuModel$ViewHolder_ViewBinding` @UiThread
constructor(target: RestaurantMenuModel.ViewHolder, view: View) : Unbinder
{
    private var target: RestaurantMenuModel.ViewHolder? = target

    init
    {
        target.menuTitle = Utils.findOptionalViewAsType<TextView>(view, R.id.restaurant_menu_title, "field 'menuTitle'", TextView::class.java)
        target.menuImage = Utils.findOptionalViewAsType<ImageView>(view, R.id.restaurant_menu_image, "field 'menuImage'", ImageView::class.java)
    }

    override fun unbind()
    {
        val target = this.target ?: throw IllegalStateException("Bindings already cleared.")

        this.target = null

        target.menuTitle = null
        target.menuImage = null
    }
}
