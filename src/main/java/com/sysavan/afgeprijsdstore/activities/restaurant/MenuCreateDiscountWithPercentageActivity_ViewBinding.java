/*
 * Connects the percentage-discount creation screen to its layout. The two-argument constructor
 * finds each required view by ID under a root view, casts it to the expected widget type and
 * stores it in a field of the activity. It also sends taps on the image button, cancel button and
 * ok button to openPictureScreen, cancelDiscount and saveDiscount. The one-argument constructor
 * takes the window's decor view as that root. unbind() undoes the work once: it nulls every bound
 * field and detaches the three click listeners.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public class MenuCreateDiscountWithPercentageActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled in; unbind() sets this to null, and that null also marks the
   * binding as already released.
   */
  private MenuCreateDiscountWithPercentageActivity target;

  /**
   * Image button view, kept only so unbind() can remove its click listener; the next two fields do
   * the same for the cancel and ok buttons.
   */
  private View view2131362000;

  private View view2131361826;

  private View view2131361827;

  @UiThread
  public MenuCreateDiscountWithPercentageActivity_ViewBinding(
      MenuCreateDiscountWithPercentageActivity target) {
    // The decor view is the search root, so the activity's content view must already be set or
    // every required lookup below fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MenuCreateDiscountWithPercentageActivity_ViewBinding(
      final MenuCreateDiscountWithPercentageActivity target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the listener: findRequiredView fails with this
    // description if the ID is absent, and castView then fails if the view is not an ImageView.
    view = Utils.findRequiredView(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage' and method 'openPictureScreen'");
    target.imageButtonAddProductImage = Utils.castView(view, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    view2131362000 = view;
    // The debouncing listener ignores rapid repeat taps, so one quick double tap does not open the
    // picture screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPictureScreen();
      }
    });
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    // The EAN number is bound as a TextView, not an EditText like the inputs around it, so code
    // that edits it must not cast it to EditText.
    target.productinputEannumber = Utils.findRequiredViewAsType(source, R.id.productinput_eannumber, "field 'productinputEannumber'", TextView.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.productinputNewprice = Utils.findRequiredViewAsType(source, R.id.productinput_newprice, "field 'productinputNewprice'", EditText.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    target.productinputAmount = Utils.findRequiredViewAsType(source, R.id.productinput_amount, "field 'productinputAmount'", EditText.class);
    target.menuPickupStartInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_start_input, "field 'menuPickupStartInput'", EditText.class);
    target.menuPickupEndInput = Utils.findRequiredViewAsType(source, R.id.menu_pickup_end_input, "field 'menuPickupEndInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'cancelDiscount'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    view2131361826 = view;
    // Cancel and ok get their own debouncing listeners, so a double tap on ok does not call
    // saveDiscount twice in a row.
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
    MenuCreateDiscountWithPercentageActivity target = this.target;
    // The check makes unbind single-use: the first call clears target, and any later call throws
    // instead of clearing views a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageButtonAddProductImage = null;
    target.productinputProducttitle = null;
    target.productinputEannumber = null;
    target.productinputDescription = null;
    target.productinputOldprice = null;
    target.productinputNewprice = null;
    target.productinputPercentage = null;
    target.productinputAmount = null;
    target.menuPickupStartInput = null;
    target.menuPickupEndInput = null;
    target.addproductCancel = null;
    target.addproductOk = null;
    target.discountVisibilityStartET = null;

    // Listeners are removed because each anonymous listener holds the final target, and a view
    // that keeps its listener would keep the activity reachable.
    view2131362000.setOnClickListener(null);
    view2131362000 = null;
    view2131361826.setOnClickListener(null);
    view2131361826 = null;
    view2131361827.setOnClickListener(null);
    view2131361827 = null;
  }
}
