/*
 * Connects the menu activity's annotated fields to the views with matching ids and wires the
 * cancel button to onCancel, which is what ButterKnife.bind on that activity relies on. Binding
 * happens in the two-argument constructor, and unbind undoes both steps once, after which every
 * bound field on the activity is null.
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

public class CreateMenuWithPercentageFromIngredientsActivity_ViewBinding implements Unbinder {
  private CreateMenuWithPercentageFromIngredientsActivity target;

  /**
   * Holds the cancel button only so that unbind can remove its click listener.
   */
  private View view7f0a0022;

  @UiThread
  public CreateMenuWithPercentageFromIngredientsActivity_ViewBinding(
      CreateMenuWithPercentageFromIngredientsActivity target) {
    // Given only the activity, views are looked up under its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateMenuWithPercentageFromIngredientsActivity_ViewBinding(
      final CreateMenuWithPercentageFromIngredientsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing from the layout or the view is not of
    // the given class, naming the field in the message.
    target.imageButtonAddProductImage = Utils.findRequiredViewAsType(source, R.id.imageButton_addProductImage, "field 'imageButtonAddProductImage'", ImageView.class);
    target.productinputProducttitle = Utils.findRequiredViewAsType(source, R.id.productinput_producttitle, "field 'productinputProducttitle'", EditText.class);
    target.productinputDescription = Utils.findRequiredViewAsType(source, R.id.productinput_description, "field 'productinputDescription'", EditText.class);
    target.productinputOldprice = Utils.findRequiredViewAsType(source, R.id.productinput_oldprice, "field 'productinputOldprice'", EditText.class);
    target.productinputNewprice = Utils.findRequiredViewAsType(source, R.id.productinput_newprice, "field 'productinputNewprice'", EditText.class);
    target.productinputPercentage = Utils.findRequiredViewAsType(source, R.id.productinput_percentage, "field 'productinputPercentage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addproduct_cancel, "field 'addproductCancel' and method 'onCancel'");
    target.addproductCancel = Utils.castView(view, R.id.addproduct_cancel, "field 'addproductCancel'", Button.class);
    view7f0a0022 = view;
    // ButterKnife's debouncing listener drops further clicks until the current one has been
    // processed, so a quick double tap calls onCancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    // The OK button and image button get only field bindings here; their click listeners are set
    // in the activity's setUpScreen.
    target.addproductOk = Utils.findRequiredViewAsType(source, R.id.addproduct_ok, "field 'addproductOk'", Button.class);
    target.screen_title = Utils.findRequiredViewAsType(source, R.id.screen_header_title, "field 'screen_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateMenuWithPercentageFromIngredientsActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageButtonAddProductImage = null;
    target.productinputProducttitle = null;
    target.productinputDescription = null;
    target.productinputOldprice = null;
    target.productinputNewprice = null;
    target.productinputPercentage = null;
    target.addproductCancel = null;
    target.addproductOk = null;
    target.screen_title = null;

    view7f0a0022.setOnClickListener(null);
    view7f0a0022 = null;
  }
}
