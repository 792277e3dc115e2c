/*
 * Binds CurrentOrdersActivity's header title, loading progress bar and orders list to views found
 * under a source view, and unbind sets those fields back to null. The one-argument constructor
 * uses the window's decor view as the source. Each lookup throws if the view is missing or not of
 * the requested type. unbind clears target first, so a second call throws instead of running
 * twice.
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

public class CurrentOrdersActivity_ViewBinding implements Unbinder {
    private CurrentOrdersActivity target;

    @UiThread
    public CurrentOrdersActivity_ViewBinding(CurrentOrdersActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CurrentOrdersActivity_ViewBinding(CurrentOrdersActivity target, View source) {
        this.target = target;

        target.screenHeaderTitle = Utils.findRequiredViewAsType(source, R.id.screen_header_title, "field 'screenHeaderTitle'", TextView.class);
        target.loadOrdersProgress = Utils.findRequiredViewAsType(source, R.id.load_orders_progress, "field 'loadOrdersProgress'", ProgressBar.class);
        // The orders list is looked up by the choose_menu_recyclerview id, the same id the menus
        // screen binds its menu list to.
        target.ordersRecyclerview = Utils.findRequiredViewAsType(source, R.id.choose_menu_recyclerview, "field 'ordersRecyclerview'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CurrentOrdersActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.screenHeaderTitle = null;
        target.loadOrdersProgress = null;
        target.ordersRecyclerview = null;
    }
}
