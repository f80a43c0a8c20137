/*
 * A spinner that never opens its own dropdown. A click instead shows a CarrierListDialog set up
 * with the tracking code, the order's carrier and a starting search text. The search text is the
 * selected carrier name when the host fragment is an OrderTrackingFragment, otherwise empty. The
 * fragment set here becomes the dialog's target and receives the selection. setFragment and
 * setFragmentManager must therefore be called before the first click.
 */
package com.tordabex.tracking;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.tordabex.orders.details.tabs.tracking.OrderTrackingFragment;

public class CarrierSpinner extends AppCompatSpinner {

  private String trackingCode;
  private String carrier;
  private FragmentManager fragmentManager;
  private Fragment fragment;

  public CarrierSpinner(Context context) {
    super(context);
  }

  public CarrierSpinner(Context context, int mode) {
    super(context, mode);
  }

  public CarrierSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CarrierSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CarrierSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
    super(context, attrs, defStyleAttr, mode);
  }

  public void setTrackingCode(String code) {
    this.trackingCode = code;
  }

  public void setCarrier(String Carrier) {
    this.carrier = Carrier;
  }

  public void setFragmentManager(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }

  public void setFragment(Fragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Returns true without calling super, so the click counts as handled and the default popup never
   * opens.
   */
  @Override public boolean performClick() {
    String searchName = "";
    if (fragment instanceof OrderTrackingFragment) {
      searchName = ((OrderTrackingFragment) fragment).getSelectedCarrierName();
    }
    CarrierListDialog carrierDialog = new CarrierListDialog();
    Bundle argsBundle = new Bundle();
    argsBundle.putString("bundle_tracking_code", trackingCode);
    argsBundle.putString("bundle_order_carrier", carrier);
    argsBundle.putString("bundle_search_text", searchName);
    carrierDialog.setArguments(argsBundle);
    // The dialog takes its selection listener from this target when it attaches, so the fragment
    // must implement OnCarrierSelectedListener.
    carrierDialog.setTargetFragment(fragment, 0);
    carrierDialog.show(fragmentManager, "CarrierListDialog");
    return true;
  }
}
