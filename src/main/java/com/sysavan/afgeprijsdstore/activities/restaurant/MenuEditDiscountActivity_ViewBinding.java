/*
 * Connects the discount-edit screen to its layout. The two-argument constructor looks up each
 * required view by ID under a root view, casts it to the expected widget type and stores it in an
 * activity field. The widgets it finds include three price-level radio buttons inside a
 * SegmentedGroup from the segmented-control library, plus layout areas and a header title. Taps on
 * the image, cancel and ok views go to openPictureScreen, cancelDiscount and saveDiscount through
 * debouncing listeners. unbind() clears every field and listener once, and throws if it is called
 * again.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class MenuEditDiscountActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; it is non-null from construction until the first unbind(), and unbind()
   * uses that null as its already-released check.
   */
  private MenuEditDiscountActivity target;

  /**
   * Clickable image view, kept so unbind() can detach its listener; the next two fields do the
   * same for the cancel and ok buttons.
   */
  private View view2131362000;

  private View view2131361826;

  private View view2131361827;

  @UiThread
  public MenuEditDiscountActivity_ViewBinding(MenuEditDiscountActivity target) {
    // Uses the window's decor view as the root, which holds views only after the activity has set
    // its content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MenuEditDiscountActivity_ViewBinding(final MenuEditDiscountActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the description string when the ID is not in the layout, and
    // castView fails when the view is not an ImageView, so a layout mismatch shows up here and not
    // later.
    view = Utils.findRequiredView(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage' and method 'openPictureScreen'");
    target.imageButtonAddProductImage = Utils.castView(view, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    view2131362000 = view;
    // The debouncing wrapper drops a second tap that arrives before the first one is handled, so
    // openPictureScreen runs once per quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    // Bound as a read-only TextView, unlike the editable product inputs, so callers can set its
    // text but should not expect an EditText.
    target.productinputEannumber = Utils.findRequiredViewAsType(source, R.id.productinput_eannumber, "field 'productinputEannumber'", TextView.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    // The three price-level buttons are bound one by one and their SegmentedGroup container
    // separately, so the activity can read or set each choice directly.
    target.menuPriceLow = Utils.findRequiredViewAsType(source, R.id.menu_price_low, "field 'menuPriceLow'", RadioButton.class);
    target.menuPriceMedium = Utils.findRequiredViewAsType(source, R.id.menu_price_medium, "field 'menuPriceMedium'", RadioButton.class);
    target.menuPriceHigh = Utils.findRequiredViewAsType(source, R.id.menu_price_high, "field 'menuPriceHigh'", RadioButton.class);
    // The container type comes from the segmented-control library, so the layout must use that
    // class at this ID or the cast fails.
    target.segmentedButtonsPrice = Utils.findRequiredViewAsType(source, R.id.segmented_buttons_price, "field 'segmentedButtonsPrice'", SegmentedGroup.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    target.productinputAmount = Utils.findRequiredViewAsType(source, R.id.productinput_amount, "field 'productinputAmount'", EditText.class);
    target.menuPickupStartInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_start_input, "field 'menuPickupStartInput'", EditText.class);
    target.menuPickupEndInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_end_input, "field 'menuPickupEndInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'cancelDiscount'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    view2131361826 = view;
    // Cancel and ok each get a debouncing listener, so one rapid double tap cannot fire
    // saveDiscount or cancelDiscount twice.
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
    // Layout containers and the header title are bound here so the activity can change their
    // visibility or text at runtime, for example to hide the time-input block.
    target.menuTimeImputArea = Utils.findRequiredViewAsType(source, R.id.menu_time_imput_area, "field 'menuTimeImputArea'", LinearLayout.class);
    target.screen_title = Utils.findRequiredViewAsType(source, R.id.screen_header_title, "field 'screen_title'", TextView.class);
    target.discountVisibilityStartET = Utils.findRequiredViewAsType(source, R.id.discount_start_visibility_date_edit, "field 'discountVisibilityStartET'", EditText.class);
    target.discountVisibleArea = Utils.findRequiredViewAsType(source, R.id.discount_visible_from_area, "field 'discountVisibleArea'", LinearLayout.class);
    target.discountVisibleHeader = Utils.findRequiredViewAsType(source, R.id.discount_visible_from_header, "field 'discountVisibleHeader'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MenuEditDiscountActivity target = this.target;
    // A second call finds target already null and throws, so each binding is released exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
    target.menuTimeImputArea = null;
    target.screen_title = null;
    target.discountVisibilityStartET = null;
    target.discountVisibleArea = null;
    target.discountVisibleHeader = null;

    // Detaching the listeners breaks the link from each view to the activity that the anonymous
    // listeners hold through the captured final target.
    view2131362000.setOnClickListener(null);
    view2131362000 = null;
    view2131361826.setOnClickListener(null);
    view2131361826 = null;
    view2131361827.setOnClickListener(null);
    view2131361827 = null;
  }
}
