/*
 * Wires the views of a restaurant create-menu-or-ingredient screen with a percentage price field
 * into its activity, and later releases them. The constructor looks up each required view under a
 * root view, stores it in the activity's field, and attaches listeners that forward touches or
 * clicks to activity methods. Views that carry a listener are also kept in this object so that
 * unbind can detach them. unbind must run at most once; it clears the activity's fields and the
 * listeners and then leaves this binder unusable.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class RestaurantCreateMenuOrItemScreenWithPercentage_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, so a null value marks a binder that has already
   * been unbound.
   */
  private RestaurantCreateMenuOrItemScreenWithPercentage target;

  /**
   * Views holding listeners are kept here only so unbind can remove those listeners again.
   */
  private View view2131361882;

  private View view2131361881;

  private View view2131362093;

  private View view2131361883;

  private View view2131361885;

  @UiThread
  public RestaurantCreateMenuOrItemScreenWithPercentage_ViewBinding(
      RestaurantCreateMenuOrItemScreenWithPercentage target) {
    // Uses the activity's whole window as the search root, so this must run after the content view
    // is set, or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public RestaurantCreateMenuOrItemScreenWithPercentage_ViewBinding(final RestaurantCreateMenuOrItemScreenWithPercentage target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent under source; the description names the field
    // and method so the error says which binding broke.
    view = Utils.findRequiredView(source, R.id.create_menu, "field 'createMenu' and method 'clickMenu'");
    target.createMenu = Utils.castView(view, R.id.create_menu, "field 'createMenu'", AppCompatButton.class);
    view2131361882 = view;
    // A touch listener runs for every MotionEvent, not once per tap, and clickMenu's return value
    // decides whether the event is consumed and kept from the button's own handling.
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
    view = Utils.findRequiredView(source, R.id.menu_new_image, "field 'menuInputImage' and method 'openPictureScreen'");
    target.menuInputImage = Utils.castView(view, R.id.menu_new_image, "field 'menuInputImage'", ImageView.class);
    view2131362093 = view;
    // The debouncing listener drops clicks that follow an accepted one too closely, so a quick
    // double tap does not open the picture screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    // These views get no listener, so only the activity field holds them and unbind has nothing to
    // detach.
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
    // The three price fields are bound without listeners; any link between old price, percentage
    // and new price is left to the activity.
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    target.productinputNewPrice = Utils.findRequiredViewAsType(source, R.id.productinput_newprice, "field 'productinputNewPrice'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RestaurantCreateMenuOrItemScreenWithPercentage target = this.target;
    // Calling unbind twice throws, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the activity from holding on to views after they are released.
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
    target.productinputPercentage = null;
    target.productinputNewPrice = null;

    // The anonymous listeners capture target, so they are detached to keep the views from holding
    // the activity.
    view2131361882.setOnTouchListener(null);
    view2131361882 = null;
    view2131361881.setOnTouchListener(null);
    view2131361881 = null;
    view2131362093.setOnClickListener(null);
    view2131362093 = null;
    view2131361883.setOnClickListener(null);
    view2131361883 = null;
    view2131361885.setOnClickListener(null);
    view2131361885 = null;
  }
}
