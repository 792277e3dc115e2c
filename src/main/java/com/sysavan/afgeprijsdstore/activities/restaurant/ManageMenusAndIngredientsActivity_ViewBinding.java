/*
 * Binds ManageMenusAndIngredientsActivity's progress bar, two lists, two section titles and two
 * divider views to views under a source view, and unbind sets them back to null. The one-argument
 * constructor looks them up under the window's decor view. Each lookup throws if the view is
 * missing or not of the requested type. unbind clears target first, so a second call throws
 * instead of running twice.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class ManageMenusAndIngredientsActivity_ViewBinding implements Unbinder {
    private ManageMenusAndIngredientsActivity target;

    @UiThread
    public ManageMenusAndIngredientsActivity_ViewBinding(ManageMenusAndIngredientsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ManageMenusAndIngredientsActivity_ViewBinding(ManageMenusAndIngredientsActivity target, View source) {
        this.target = target;

        target.loadOrdersProgress = Utils.findRequiredViewAsType(source, R.id.load_orders_progress, "field 'loadOrdersProgress'", ProgressBar.class);
        target.chooseMenuRecyclerview = Utils.findRequiredViewAsType(source, R.id.choose_menu_recyclerview, "field 'chooseMenuRecyclerview'", RecyclerView.class);
        target.chooseIngredientRecyclerview = Utils.findRequiredViewAsType(source, R.id.choose_ingredient_recyclerview, "field 'chooseIngredientRecyclerview'", RecyclerView.class);
        target.createdMenusTitle = Utils.findRequiredViewAsType(source, R.id.created_menus_title, "field 'createdMenusTitle'", TextView.class);
        target.createdIngredientsTitle = Utils.findRequiredViewAsType(source, R.id.created_ingredients_title, "field 'createdIngredientsTitle'", TextView.class);
        // The divider fields are plain Views, so findRequiredView is used without a type cast.
        target.menuLine = Utils.findRequiredView(source, R.id.menu_line, "field 'menuLine'");
        target.ingredientLine = Utils.findRequiredView(source, R.id.ingredient_line, "field 'ingredientLine'");
    }

    @Override
    @CallSuper
    public void unbind() {
        ManageMenusAndIngredientsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields is what makes a repeated unbind throw.
        this.target = null;

        target.loadOrdersProgress = null;
        target.chooseMenuRecyclerview = null;
        target.chooseIngredientRecyclerview = null;
        target.createdMenusTitle = null;
        target.createdIngredientsTitle = null;
        target.menuLine = null;
        target.ingredientLine = null;
    }
}
