/*
 * Connects RestaurantMainScreen's seven tile fields to their views and click handlers, and undoes
 * that on unbind. The constructor looks up each required view by ID, casts it to RelativeLayout
 * and stores it in the target's field. It also keeps the view and installs a debouncing click
 * listener that forwards to the matching handler. Unbind nulls those fields and removes the
 * listeners again.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class RestaurantMainScreen_ViewBinding implements Unbinder {
  /**
   * Set to null at the start of unbind, which marks these bindings as released.
   */
  private RestaurantMainScreen target;

  /**
   * Each tile view is kept apart from the target's fields, so unbind can still detach its listener
   * after those fields are nulled.
   */
  private View createDiscountsView;

  private View manageDiscountsView;

  private View addMenuView;

  private View putTogetherMenuView;

  private View menuOverviewView;

  private View scanVoucherView;

  private View orderOverviewView;

  @UiThread
  public RestaurantMainScreen_ViewBinding(RestaurantMainScreen target) {
    // The activity's decor view serves as the root, so every ID is searched across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RestaurantMainScreen_ViewBinding(final RestaurantMainScreen target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description if the ID is absent from the layout, and
    // castView throws if the view is not a RelativeLayout.
    view = Utils.findRequiredView(source, R.id.resto_create_discounts, "field 'restoCreateDiscounts' and method 'onRestoCreateDiscountsClicked'");
    target.restoCreateDiscounts = Utils.castView(view, R.id.resto_create_discounts, "field 'restoCreateDiscounts'", RelativeLayout.class);
    createDiscountsView = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself after the
    // current one is handled, so a quick double tap starts the activity only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Only this handler takes the clicked view as a parameter; the other six are called with
        // no arguments.
        target.onRestoCreateDiscountsClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_manage_discounts, "field 'restoManageDiscounts' and method 'onRestoManageDiscountsClicked'");
    target.restoManageDiscounts = Utils.castView(view, R.id.resto_manage_discounts, "field 'restoManageDiscounts'", RelativeLayout.class);
    manageDiscountsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRestoManageDiscountsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_add_menu, "field 'restoAddMenu' and method 'onRestoAddMenuClicked'");
    target.restoAddMenu = Utils.castView(view, R.id.resto_add_menu, "field 'restoAddMenu'", RelativeLayout.class);
    addMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRestoAddMenuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_put_together_menu, "field 'restoPutTogetherMenu' and method 'onRestoPutTogetherMenuClicked'");
    target.restoPutTogetherMenu = Utils.castView(view, R.id.resto_put_together_menu, "field 'restoPutTogetherMenu'", RelativeLayout.class);
    putTogetherMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRestoPutTogetherMenuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_menu_overview, "field 'restoMenuOverview' and method 'onRestoMenuOverviewClicked'");
    target.restoMenuOverview = Utils.castView(view, R.id.resto_menu_overview, "field 'restoMenuOverview'", RelativeLayout.class);
    menuOverviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRestoMenuOverviewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_scan_voucher, "field 'restoScanVoucher' and method 'onRestoScanVoucher'");
    target.restoScanVoucher = Utils.castView(view, R.id.resto_scan_voucher, "field 'restoScanVoucher'", RelativeLayout.class);
    scanVoucherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRestoScanVoucher();
      }
    });
    view = Utils.findRequiredView(source, R.id.resto_order_overview, "field 'restoOrderOveriew' and method 'onOrderOverviewClicked'");
    target.restoOrderOveriew = Utils.castView(view, R.id.resto_order_overview, "field 'restoOrderOveriew'", RelativeLayout.class);
    orderOverviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOrderOverviewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RestaurantMainScreen target = this.target;
    // A second unbind finds target null and throws, so a binding can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its tile views.
    target.restoCreateDiscounts = null;
    target.restoManageDiscounts = null;
    target.restoAddMenu = null;
    target.restoPutTogetherMenu = null;
    target.restoMenuOverview = null;
    target.restoScanVoucher = null;
    target.restoOrderOveriew = null;

    // Removing each listener breaks the path from the view back to the target through the
    // anonymous listener that captured it.
    createDiscountsView.setOnClickListener(null);
    createDiscountsView = null;
    manageDiscountsView.setOnClickListener(null);
    manageDiscountsView = null;
    addMenuView.setOnClickListener(null);
    addMenuView = null;
    putTogetherMenuView.setOnClickListener(null);
    putTogetherMenuView = null;
    menuOverviewView.setOnClickListener(null);
    menuOverviewView = null;
    scanVoucherView.setOnClickListener(null);
    scanVoucherView = null;
    orderOverviewView.setOnClickListener(null);
    orderOverviewView = null;
  }
}
