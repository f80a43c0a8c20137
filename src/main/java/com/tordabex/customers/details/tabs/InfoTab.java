/*
 * Builds up to three expandable cards for one customer: other info, billing address and shipping
 * address, each parsed from the same JSON object by CustomerInfoParser. bindData clears the
 * container, parses all three sections, and shows the empty view only when all three come back
 * empty. The tab registers itself as the parent's profileTab on creation. onCreateView caches the
 * container and empty view, so bindData must run after the view exists.
 */
package com.tordabex.customers.details.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;
import com.tordabex.base2.DataFragment;
import com.tordabex.customers.CustomerInfoParser;
import com.tordabex.customers.details.CustomerDetailsFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class InfoTab extends DataFragment {
	LinearLayout container;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is stored as profileTab only when the parent is a CustomerDetailsFragment.
		if (getParentFragment() instanceof CustomerDetailsFragment) {
			((CustomerDetailsFragment) getParentFragment()).profileTab = this;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.info_tab_fragment, container, false);
	    this.container = (LinearLayout) rootView.findViewById(R.id.main_layout);
	    emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    public void clearContainer() {
	    // The null check lets the parent clear the tab before its view has been created.
	    if(this.container != null) {
		    container.removeAllViews();
	    }
    }

    @Override
    protected void bindData(Object data) {
        JSONObject jsonData = (JSONObject) data;
	    // The same flag is passed to all three createExpandableCard calls, and it is always true
	    // here.
	    boolean bindForRegisteredUser = true;
	    /* clear container before add new cards */
        container.removeAllViews();
        CustomerInfoParser parser = new CustomerInfoParser(context);
	    ArrayList<ServerSettings> generalInfo = parser.parseGeneralInfo(jsonData);
	    ArrayList<ServerSettings> billingInfo = parser.parseBillingInfo(jsonData);
	    ArrayList<ServerSettings> shippingInfo = parser.parseShippingInfo(jsonData);

	    // The method returns before building any card only when all three lists are empty; if any
	    // one list has data, the empty view is hidden and card building goes on.
	    if(generalInfo.isEmpty() && billingInfo.isEmpty() && shippingInfo.isEmpty()){
		    setEmptyVisible(true);
		    return;
	    } else {
		    setEmptyVisible(false);
	    }


	    // One LayoutParams instance is shared by all cards, with pixel margins of 4 on three sides
	    // and 6 at the bottom.
	    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(4, 4, 4, 6);


	    // Cards are added in a fixed order (other info, then billing, then shipping), and an empty
	    // section is simply skipped.
	    if(!generalInfo.isEmpty()) {
		    String type = getResources().getString(R.string.order_info_other);
		    // Each card gets its own key string as the last argument; the three keys differ only
		    // in their section suffix.
		    View cardView = createExpandableCard(generalInfo, type, R.drawable.ic_info,
				    bindForRegisteredUser, "expanded_card_view_customer_additional_info");
		    container.addView(cardView, cardParams);
	    }


	    if(!billingInfo.isEmpty()) {
		    String type = getResources().getString(R.string.str_billing_address);
		    View cardView = createExpandableCard(billingInfo, type, R.drawable.ic_billing,
				    bindForRegisteredUser, "expanded_card_view_customer_billing_address");
		    container.addView(cardView, cardParams);
	    }


	    if(!shippingInfo.isEmpty()) {
		    String type = getResources().getString(R.string.str_shipping_address);
		    View cardView = createExpandableCard(shippingInfo, type, R.drawable.ic_shipping,
				    bindForRegisteredUser, "expanded_card_view_customer_shipping_address");
		    container.addView(cardView, cardParams);
	    }

    }

}
