/*
 * Binds the four views that ChooseMenuForDiscountActivity uses, looked up by id, into its fields,
 * and sets them back to null on unbind.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class ChooseMenuForDiscountActivity_ViewBinding implements Unbinder {
  private ChooseMenuForDiscountActivity target;

  @UiThread
  public ChooseMenuForDiscountActivity_ViewBinding(ChooseMenuForDiscountActivity target) {
    // Uses the window's decor view as the root in which the ids are searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseMenuForDiscountActivity_ViewBinding(ChooseMenuForDiscountActivity target,
      View source) {
    this.target = target;

    // Each lookup fails when the id is absent or has the wrong view type; the quoted text names
    // the field in that error.
    target.chooseMenuRecyclerview = Utils.findRequiredViewAsType(source, R.id.choose_menu_recyclerview, "field 'chooseMenuRecyclerview'", RecyclerView.class);
    target.loadOrdersProgress = Utils.findRequiredViewAsType(source, R.id.load_orders_progress, "field 'loadOrdersProgress'", ProgressBar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.discount_search, "field 'searchView'", SearchView.class);
    target.searchButton = Utils.findRequiredViewAsType(source, R.id.activity_home_search_btn, "field 'searchButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseMenuForDiscountActivity target = this.target;
    // target is nulled before the fields are cleared, so a second unbind call hits this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.chooseMenuRecyclerview = null;
    target.loadOrdersProgress = null;
    target.searchView = null;
    target.searchButton = null;
  }
}
