/*
 * Binds the title and checkbox of a MenuIngredient.ViewHolder by view id and clears both fields
 * again on unbind, following ButterKnife's Unbinder pattern.
 */
package com.sysavan.afgeprijsdstore.models

import android.support.annotation.UiThread
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.sysavan.afgeprijsdstore.R

class `MenuIngredient$ViewHolder_ViewBinding` @UiThread
constructor(target: MenuIngredient.ViewHolder, view: View) : Unbinder {

    private var target: MenuIngredient.ViewHolder? = target

    init {
        // Optional lookups leave a field null when its id is missing from view.
        target.ingredient_title = Utils.findOptionalViewAsType(view, R.id.menu_ingredient_item_title, "field 'ingredient_title'", TextView::class.java)
        target.box = Utils.findOptionalViewAsType(view, R.id.menu_ingredient_item_checkbox, "field 'box'", CheckBox::class.java)
    }

    override fun unbind() {
        // Clearing target here makes a second unbind call throw instead of running again.
        val target = this.target ?: throw IllegalStateException("Bindings already cleared.")
        this.target = null

        target.ingredient_title = null
        target.box = null
    }
}
