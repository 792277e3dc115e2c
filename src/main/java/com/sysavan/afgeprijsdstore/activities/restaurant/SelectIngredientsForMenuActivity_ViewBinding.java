/*
 * Finds the activity's annotated views by id, assigns them to its fields, and routes the save
 * button's clicks to clickMenuSave; unbind clears all of these again.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class SelectIngredientsForMenuActivity_ViewBinding implements Unbinder {
  private SelectIngredientsForMenuActivity target;

  private View createMenuSaveView;

  @UiThread
  public SelectIngredientsForMenuActivity_ViewBinding(SelectIngredientsForMenuActivity target) {
    // Uses the window's decor view as the root for the lookups, so the content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectIngredientsForMenuActivity_ViewBinding(final SelectIngredientsForMenuActivity target,
      View source) {
    this.target = target;

    View view;
    target.createMenuRecyclerview = Utils.findRequiredViewAsType(source, R.id.create_menu_recyclerview, "field 'createMenuRecyclerview'", RecyclerView.class);
    target.selectedItemsTV = Utils.findRequiredViewAsType(source, R.id.menu_items_selected, "field 'selectedItemsTV'", TextView.class);
    view = Utils.findRequiredView(source, R.id.create_menu_save, "field 'createMenuSave' and method 'clickMenuSave'");
    target.createMenuSave = Utils.castView(view, R.id.create_menu_save, "field 'createMenuSave'", AppCompatButton.class);
    createMenuSaveView = view;
    // ButterKnife's debouncing listener filters out a click that comes right after another, so a
    // quick double tap does not run clickMenuSave twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMenuSave();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectIngredientsForMenuActivity target = this.target;
    // Because target is nulled on the first call, a second unbind throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.createMenuRecyclerview = null;
    target.selectedItemsTV = null;
    target.createMenuSave = null;

    // Removing the listener stops the button from keeping a reference to the activity.
    createMenuSaveView.setOnClickListener(null);
    createMenuSaveView = null;
  }
}
