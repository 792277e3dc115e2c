/*
 * Fills the @BindView fields of RestaurantScanVoucherActivity from its view tree and later clears
 * them. ButterKnife.bind in onCreate creates this binding and returns it as the activity's
 * Unbinder, so bind runs the constructors and unbind nulls the same fields.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

/**
 * Set to null by unbind, which marks the bindings as cleared.
 */
public class RestaurantScanVoucherActivity_ViewBinding implements Unbinder {
  private RestaurantScanVoucherActivity target;

  @UiThread
  public RestaurantScanVoucherActivity_ViewBinding(RestaurantScanVoucherActivity target) {
    // Uses the window's decor view as the root, so every view in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RestaurantScanVoucherActivity_ViewBinding(RestaurantScanVoucherActivity target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or the view has another type, so the
    // layout must contain all nine views with these types.
    target.voucherCard = Utils.findRequiredViewAsType(source, R.id.voucher_card, "field 'voucherCard'", CardView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.voucher_card_content, "field 'content'", LinearLayout.class);
    target.voucherHeader = Utils.findRequiredViewAsType(source, R.id.voucher_header, "field 'voucherHeader'", TextView.class);
    target.voucherTime = Utils.findRequiredViewAsType(source, R.id.voucher_time, "field 'voucherTime'", TextView.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", RelativeLayout.class);
    target.voucherAccept = Utils.findRequiredViewAsType(source, R.id.voucher_accept, "field 'voucherAccept'", Button.class);
    target.voucherItems = Utils.findRequiredViewAsType(source, R.id.voucher_items, "field 'voucherItems'", TextView.class);
    target.voucherDecline = Utils.findRequiredViewAsType(source, R.id.voucher_decline, "field 'voucherDecline'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.voucher_progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RestaurantScanVoucherActivity target = this.target;
    // Calling unbind a second time throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbinding, activity code that reads these fields gets null.
    target.voucherCard = null;
    target.content = null;
    target.voucherHeader = null;
    target.voucherTime = null;
    target.topLayout = null;
    target.voucherAccept = null;
    target.voucherItems = null;
    target.voucherDecline = null;
    target.progressBar = null;
  }
}
