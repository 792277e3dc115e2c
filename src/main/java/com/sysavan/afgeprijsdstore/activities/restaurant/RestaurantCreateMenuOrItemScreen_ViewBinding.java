/*
 * Connects the views of a restaurant screen for creating a menu or an ingredient to its activity
 * and frees them again. The constructor finds each required view under a root view and casts it to
 * its expected type. It then assigns the view to an activity field and, for five of the views,
 * installs a listener that calls back into the activity. Those five views are also held here
 * because unbind, which may be called only once, must clear both the activity fields and the
 * listeners.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class RestaurantCreateMenuOrItemScreen_ViewBinding implements Unbinder {
  /**
   * Null after unbind; unbind checks this value to reject a second call.
   */
  private RestaurantCreateMenuOrItemScreen target;

  /**
   * References kept only for views that carry a listener, so the listener can be cleared in
   * unbind.
   */
  private View view2131361882;

  private View view2131361881;

  private View view2131362087;

  private View view2131361883;

  private View view2131361885;

  @UiThread
  public RestaurantCreateMenuOrItemScreen_ViewBinding(RestaurantCreateMenuOrItemScreen target) {
    // Searches the activity's decor view, so the layout must already be set; otherwise the first
    // required lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public RestaurantCreateMenuOrItemScreen_ViewBinding(final RestaurantCreateMenuOrItemScreen target,
      View source) {
    this.target = target;

    View view;
    // The lookup fails with an exception naming field 'createMenu' and method 'clickMenu' if the
    // id is missing, rather than returning null.
    view = Utils.findRequiredView(source, R.id.create_menu, "field 'createMenu' and method 'clickMenu'");
    target.createMenu = Utils.castView(view, R.id.create_menu, "field 'createMenu'", AppCompatButton.class);
    view2131361882 = view;
    // Fires on each touch event of a gesture; returning true from clickMenu consumes the event, so
    // the button's normal press handling does not see it.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.clickMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.create_ingredient, "field 'createIngredient' and method 'clickIngredient'");
    target.createIngredient = Utils.castView(view, R.id.create_ingredient, "field 'createIngredient'", AppCompatButton.class);
    view2131361881 = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.clickIngredient();
      }
    });
    // Unlike the image view in the percentage screen, this one is cast to ImageButton, and
    // castView throws if the layout holds another type.
    view = Utils.findRequiredView(source, R.id.menu_input_image, "field 'menuInputImage' and method 'openPictureScreen'");
    target.menuInputImage = Utils.castView(view, R.id.menu_input_image, "field 'menuInputImage'", ImageButton.class);
    view2131362087 = view;
    // Debouncing ignores clicks arriving right after one it accepted, so openPictureScreen runs
    // once for a fast double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    target.menuInputTitle = Utils.findRequiredViewAsType(source, R.id.menu_input_title, "field 'menuInputTitle'", EditText.class);
    target.menuInputDescription = Utils.findRequiredViewAsType(source, R.id.menu_input_description, "field 'menuInputDescription'", EditText.class);
    target.createMenuMenuOptions = Utils.findRequiredViewAsType(source, R.id.create_menu_menu_options, "field 'createMenuMenuOptions'", LinearLayout.class);
    target.ingredientInputTitle = Utils.findRequiredViewAsType(source, R.id.ingredient_input_title, "field 'ingredientInputTitle'", EditText.class);
    target.createMenuIngredientOptions = Utils.findRequiredViewAsType(source, R.id.create_menu_ingredient_options, "field 'createMenuIngredientOptions'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.create_menu_ingredient_cancel, "field 'createMenuIngredientCancel' and method 'cancelCreation'");
    target.createMenuIngredientCancel = Utils.castView(view, R.id.create_menu_ingredient_cancel, "field 'createMenuIngredientCancel'", AppCompatButton.class);
    view2131361883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelCreation();
      }
    });
    view = Utils.findRequiredView(source, R.id.create_menu_ingredient_save, "field 'createMenuIngredientSave' and method 'saveMenuOrIngredient'");
    target.createMenuIngredientSave = Utils.castView(view, R.id.create_menu_ingredient_save, "field 'createMenuIngredientSave'", AppCompatButton.class);
    view2131361885 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveMenuOrIngredient();
      }
    });
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    // The three price-level radio buttons and their segmented group are bound without listeners,
    // so any reaction to a selection is up to the activity.
    target.menuPriceLow = Utils.findRequiredViewAsType(source, R.id.menu_price_low, "field 'menuPriceLow'", RadioButton.class);
    target.menuPriceMedium = Utils.findRequiredViewAsType(source, R.id.menu_price_medium, "field 'menuPriceMedium'", RadioButton.class);
    target.menuPriceHigh = Utils.findRequiredViewAsType(source, R.id.menu_price_high, "field 'menuPriceHigh'", RadioButton.class);
    target.segmentedButtonsPrice = Utils.findRequiredViewAsType(source, R.id.segmented_buttons_price, "field 'segmentedButtonsPrice'", SegmentedGroup.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RestaurantCreateMenuOrItemScreen target = this.target;
    // Rejects a second unbind; target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is nulled, including those without listeners, so the activity no longer
    // references released views.
    target.createMenu = null;
    target.createIngredient = null;
    target.menuInputImage = null;
    target.menuInputTitle = null;
    target.menuInputDescription = null;
    target.createMenuMenuOptions = null;
    target.ingredientInputTitle = null;
    target.createMenuIngredientOptions = null;
    target.createMenuIngredientCancel = null;
    target.createMenuIngredientSave = null;
    target.productinputOldprice = null;
    target.menuPriceLow = null;
    target.menuPriceMedium = null;
    target.menuPriceHigh = null;
    target.segmentedButtonsPrice = null;
    target.productinputPercentage = null;

    // Removing listeners matters because each anonymous listener captures target and would keep
    // the activity reachable from its view.
    view2131361882.setOnTouchListener(null);
    view2131361882 = null;
    view2131361881.setOnTouchListener(null);
    view2131361881 = null;
    view2131362087.setOnClickListener(null);
    view2131362087 = null;
    view2131361883.setOnClickListener(null);
    view2131361883 = null;
    view2131361885.setOnClickListener(null);
    view2131361885 = null;
  }
}
