/*
 * Connects the percentage-discount edit screen to its layout. The two-argument constructor finds
 * each required view by ID under a root view, checks its widget type and assigns it to an activity
 * field. It binds the product inputs, the pickup time inputs, the visibility date input, layout
 * areas and the header title. Taps on the image, cancel and ok views go to openPictureScreen,
 * cancelDiscount and saveDiscount through debouncing listeners. unbind() releases all of this once
 * and throws on any repeat call.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class MenuEditDiscountWithPercentageActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are assigned; unbind() nulls it, and that null is what makes a second
   * unbind() throw.
   */
  private MenuEditDiscountWithPercentageActivity target;

  /**
   * Image button view, held only so unbind() can detach its listener; the next two fields do the
   * same for the cancel and ok buttons.
   */
  private View view2131362000;

  private View view2131361826;

  private View view2131361827;

  @UiThread
  public MenuEditDiscountWithPercentageActivity_ViewBinding(
      MenuEditDiscountWithPercentageActivity target) {
    // The decor view is used as the lookup root, so this constructor must run after the activity
    // has set its content view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MenuEditDiscountWithPercentageActivity_ViewBinding(
      final MenuEditDiscountWithPercentageActivity target, View source) {
    this.target = target;

    View view;
    // The same view is both stored and given a listener; findRequiredView and castView fail at
    // once, using the description text, when the ID is absent or is not an ImageView.
    view = Utils.findRequiredView(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage' and method 'openPictureScreen'");
    target.imageButtonAddProductImage = Utils.castView(view, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    view2131362000 = view;
    // The debouncing listener ignores extra taps that arrive before the first is handled, so the
    // picture screen opens once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    // The EAN field is a TextView, not an EditText, so treating it as editable input would fail at
    // the cast.
    target.productinputEannumber = Utils.findRequiredViewAsType(source, R.id.productinput_eannumber, "field 'productinputEannumber'", TextView.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    target.productinputAmount = Utils.findRequiredViewAsType(source, R.id.productinput_amount, "field 'productinputAmount'", EditText.class);
    target.menuPickupStartInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_start_input, "field 'menuPickupStartInput'", EditText.class);
    target.menuPickupEndInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_end_input, "field 'menuPickupEndInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'cancelDiscount'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    view2131361826 = view;
    // Cancel and ok get debouncing listeners as well, so a fast double tap on ok runs saveDiscount
    // only once.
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
    // The area, header title and visibility-date views are bound so the activity can show, hide or
    // relabel these parts at runtime.
    target.menuTimeImputArea = Utils.findRequiredViewAsType(source, R.id.menu_time_imput_area, "field 'menuTimeImputArea'", LinearLayout.class);
    target.screen_title = Utils.findRequiredViewAsType(source, R.id.screen_header_title, "field 'screen_title'", TextView.class);
    target.discountVisibilityStartET = Utils.findRequiredViewAsType(source, R.id.discount_start_visibility_date_edit, "field 'discountVisibilityStartET'", EditText.class);
    target.discountVisibleArea = Utils.findRequiredViewAsType(source, R.id.discount_visible_from_area, "field 'discountVisibleArea'", LinearLayout.class);
    target.discountVisibleHeader = Utils.findRequiredViewAsType(source, R.id.discount_visible_from_header, "field 'discountVisibleHeader'", TextView.class);
    // The new-price input is looked up last, after the layout areas, but it is still a required
    // view, so a layout without this ID fails here.
    target.productinputNewprice = Utils.findRequiredViewAsType(source, R.id.productinput_newprice, "field 'productinputNewprice'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MenuEditDiscountWithPercentageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated call throws at the check above and does
    // not touch the views again.
    this.target = null;

    target.imageButtonAddProductImage = null;
    target.productinputProducttitle = null;
    target.productinputEannumber = null;
    target.productinputDescription = null;
    target.productinputOldprice = null;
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
    // Every view field is nulled so the activity no longer points to the destroyed view tree once
    // unbind() returns.
    target.productinputNewprice = null;

    // Removing the listeners matters because each anonymous listener keeps the activity reachable
    // through its captured final target.
    view2131362000.setOnClickListener(null);
    view2131362000 = null;
    view2131361826.setOnClickListener(null);
    view2131361826 = null;
    view2131361827.setOnClickListener(null);
    view2131361827 = null;
  }
}
