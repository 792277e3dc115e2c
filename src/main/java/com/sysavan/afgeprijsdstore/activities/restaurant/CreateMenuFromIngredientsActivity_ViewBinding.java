/*
 * Fills the activity's view fields by looking up each id in a source view and wires the cancel
 * button's clicks to onCancel. unbind reverses this by nulling every field and removing the click
 * listener, and it may run only once per binding.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class CreateMenuFromIngredientsActivity_ViewBinding implements Unbinder {
  private CreateMenuFromIngredientsActivity target;

  private View addproductCancelView;

  @UiThread
  public CreateMenuFromIngredientsActivity_ViewBinding(CreateMenuFromIngredientsActivity target) {
    // The window's decor view is used as the source, so any view in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateMenuFromIngredientsActivity_ViewBinding(final CreateMenuFromIngredientsActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type; the quoted text names
    // the field in that error.
    target.imageButtonAddProductImage = Utils.findRequiredViewAsType(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.menuPriceLow = Utils.findRequiredViewAsType(source, R.id.menu_price_low, "field 'menuPriceLow'", RadioButton.class);
    target.menuPriceMedium = Utils.findRequiredViewAsType(source, R.id.menu_price_medium, "field 'menuPriceMedium'", RadioButton.class);
    target.menuPriceHigh = Utils.findRequiredViewAsType(source, R.id.menu_price_high, "field 'menuPriceHigh'", RadioButton.class);
    target.segmentedButtonsPrice = Utils.findRequiredViewAsType(source, R.id.segmented_buttons_price, "field 'segmentedButtonsPrice'", SegmentedGroup.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    // The cancel view is also kept in addproductCancelView so unbind can remove its listener
    // later.
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'onCancel'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    addproductCancelView = view;
    // A debouncing listener ignores repeat clicks that arrive together, so one tap does not run
    // onCancel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    // The OK button is only bound as a field; its click listener is set in setUpScreen.
    target.addproductOk = Utils.findRequiredViewAsType(source, R.id.addproduct_ok, "field 'addproductOk'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateMenuFromIngredientsActivity target = this.target;
    // target is nulled right after this check, so a second call to unbind fails here instead of
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageButtonAddProductImage = null;
    target.productinputProducttitle = null;
    target.productinputDescription = null;
    target.productinputOldprice = null;
    target.menuPriceLow = null;
    target.menuPriceMedium = null;
    target.menuPriceHigh = null;
    target.segmentedButtonsPrice = null;
    target.productinputPercentage = null;
    target.addproductCancel = null;
    target.addproductOk = null;

    // Removing the listener stops the cancel view from holding a reference to the activity through
    // the anonymous class.
    addproductCancelView.setOnClickListener(null);
    addproductCancelView = null;
  }
}
