/*
 * Binds CreateBoxDiscountActivity's form views into its fields and wires three views to its
 * methods: the image button to openPictureScreen, cancel to cancelDiscount and OK to saveDiscount.
 * The three clickable views are also kept in fields of their own. After unbind nulls the
 * activity's view fields, it can still reach those three views and detach their listeners. The
 * constructor must run before unbind, and unbind can run only once.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class CreateBoxDiscountActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; set to null on unbind, which marks the binding as cleared.
   */
  private CreateBoxDiscountActivity target;

  /**
   * These three fields keep the clickable views so unbind can remove their listeners.
   */
  private View view2131362000;

  private View view2131361826;

  private View view2131361827;

  @UiThread
  public CreateBoxDiscountActivity_ViewBinding(CreateBoxDiscountActivity target) {
    // Uses the window's decor view as the root in which all ids are looked up.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateBoxDiscountActivity_ViewBinding(final CreateBoxDiscountActivity target, View source) {
    this.target = target;

    View view;
    // The view is fetched once and then cast, so the same instance serves as the field, the
    // listener holder and the stored reference; a missing id or wrong type makes the lookup fail,
    // naming the field or method in the quoted text.
    view = Utils.findRequiredView(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage' and method 'openPictureScreen'");
    target.imageButtonAddProductImage = Utils.castView(view, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    view2131362000 = view;
    // A debouncing listener, so a quick double tap does not call openPictureScreen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    // Plain field bindings with no listeners; each one fails when its id is absent or has another
    // view type.
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    target.productinputEannumber = Utils.findRequiredViewAsType(source, R.id.productinput_eannumber, "field 'productinputEannumber'", TextView.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.menuPriceLow = Utils.findRequiredViewAsType(source, R.id.menu_price_low, "field 'menuPriceLow'", RadioButton.class);
    target.menuPriceMedium = Utils.findRequiredViewAsType(source, R.id.menu_price_medium, "field 'menuPriceMedium'", RadioButton.class);
    target.menuPriceHigh = Utils.findRequiredViewAsType(source, R.id.menu_price_high, "field 'menuPriceHigh'", RadioButton.class);
    target.segmentedButtonsPrice = Utils.findRequiredViewAsType(source, R.id.segmented_buttons_price, "field 'segmentedButtonsPrice'", SegmentedGroup.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    target.productinputAmount = Utils.findRequiredViewAsType(source, R.id.productinput_amount, "field 'productinputAmount'", EditText.class);
    target.menuPickupStartInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_start_input, "field 'menuPickupStartInput'", EditText.class);
    target.menuPickupEndInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_end_input, "field 'menuPickupEndInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'cancelDiscount'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    view2131361826 = view;
    // Cancel and OK follow the same pattern as the image button, each calling its own activity
    // method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDiscount();
      }
    });
    view = Utils.findRequiredView(source, R.id.addproduct_ok, "field 'addproductOk' and method 'saveDiscount'");
    target.addproductOk = Utils.castView(view, R.id.addproduct_ok, "field 'addproductOk'", Button.class);
    view2131361827 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveDiscount();
      }
    });
    target.discountVisibilityStartET = Utils.findRequiredViewAsType(source, R.id.discount_start_visibility_date_edit, "field 'discountVisibilityStartET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateBoxDiscountActivity target = this.target;
    // target is nulled first, so a repeat call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields leaves the activity with no references to these views.
    target.imageButtonAddProductImage = null;
    target.productinputProducttitle = null;
    target.productinputEannumber = null;
    target.productinputDescription = null;
    target.productinputOldprice = null;
    target.menuPriceLow = null;
    target.menuPriceMedium = null;
    target.menuPriceHigh = null;
    target.segmentedButtonsPrice = null;
    target.productinputPercentage = null;
    target.productinputAmount = null;
    target.menuPickupStartInput = null;
    target.menuPickupEndInput = null;
    target.addproductCancel = null;
    target.addproductOk = null;
    target.discountVisibilityStartET = null;

    // Removing the listeners drops the anonymous classes that captured target, so the views no
    // longer reference the activity.
    view2131362000.setOnClickListener(null);
    view2131362000 = null;
    view2131361826.setOnClickListener(null);
    view2131361826 = null;
    view2131361827.setOnClickListener(null);
    view2131361827 = null;
  }
}
