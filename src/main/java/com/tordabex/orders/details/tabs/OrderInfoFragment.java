/*
 * Builds the order's main info tab as a vertical stack of expandable cards. OrderInfoParser parses
 * six lists from the order JSON: customer info, totals and discounts, billing, shipping, customer
 * note and additional data. bindData clears the container, parses all six lists, and adds one card
 * for each non-empty list, with a distinct string key per card. The empty view depends only on the
 * first four lists. On creation the fragment registers itself as the parent OrderDetailsFragment's
 * mainInfoTab.
 */
package com.tordabex.orders.details.tabs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;
import com.tordabex.base2.DataFragment;
import com.tordabex.orders.OrderInfoParser;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.util.VersionUtils;

import java.util.ArrayList;

import com.tordabex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order Main Info Tab Fragment.
 */
public class OrderInfoFragment extends DataFragment {

    // Container for the info cards
    private LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the details screen reach this tab. Under any other parent, nothing is registered.
        if (getParentFragment() instanceof OrderDetailsFragment)
            ((OrderDetailsFragment) getParentFragment()).mainInfoTab = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_tab_fragment, container, false);
        // container must be set before bindData runs, because bindData calls removeAllViews on it
        // without a null check.
        this.container = (LinearLayout) v.findViewById(R.id.main_layout);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        return v;
    }

    /**
     * Does nothing until onCreateView has set the container.
     */
    public void clearContainer() {
        if (container != null)
            container.removeAllViews();
    }

    @Override
    protected void bindData(Object data) {
        JSONObject json = (JSONObject) data;

        // Clearing first makes each bind replace the cards instead of adding a second set below
        // the first.
        container.removeAllViews();

        OrderInfoParser mOrderInfoParser = new OrderInfoParser(context);
        ArrayList<ServerSettings> customerInfo = mOrderInfoParser.parseCustomerInfo(json);
        ArrayList<ServerSettings> discounts = mOrderInfoParser.parseTotals(json);
        ArrayList<ServerSettings> billing = mOrderInfoParser.parseBillingInfo(json);
        ArrayList<ServerSettings> shipping = mOrderInfoParser.parseShippingInfo(json);

        ArrayList<ServerSettings> customerNote = mOrderInfoParser.parseCustomerNote(json);
        ArrayList<ServerSettings> additionalDetailsFields = mOrderInfoParser.parseAdditionalData(json);

        // The note and additional-data lists are not part of this test. An order with only a
        // customer note still shows the empty view and adds no cards.
        if (customerInfo.isEmpty() && discounts.isEmpty() && billing.isEmpty() && shipping.isEmpty()) {
            showEmptyView(true);
            return;
        }

        showEmptyView(false);
        emptyView.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so these margins do not scale with screen density.
        params.setMargins(4, 4, 4, 6);

        View cardView;
        Resources res = getResources();

        String title;

        if (!customerInfo.isEmpty()) {
            title = res.getString(R.string.str_customer);
            try {
                JSONObject orderInfo = json.getJSONObject("order_info");
                // The customer id is appended only when it parses to a positive number. For
                // example, id_customer "42" gives the customer string plus " #42", while "0" or a
                // missing key leaves the plain title. A missing "order_info" is logged, and the
                // card still gets the plain title.
                if (orderInfo.has("id_customer")) {
                    int userId = VersionUtils.parseInt(orderInfo.getString("id_customer"));
                    if (userId > 0)
                        title = title + " #" + userId;
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
            // Cards are added in a fixed order with the same layout params: customer, discounts,
            // billing, shipping, note, then additional details.
            cardView = createExpandableCard(customerInfo, title, R.drawable.ic_menu_customers, true, "expanded_card_view_order_customer_info");

            container.addView(cardView, params);
        }

        if (!discounts.isEmpty()) {
            title = res.getString(R.string.str_discounts_shipping_coupons);
            cardView = createExpandableCard(discounts, title, R.drawable.ic_discount, true, "expanded_card_view_order_discounts");
            container.addView(cardView, params);
        }

        if (!billing.isEmpty()) {
            title = res.getString(R.string.str_billing_address);
            cardView = createExpandableCard(billing, title, R.drawable.ic_billing, true, "expanded_card_view_order_billing_address");
            container.addView(cardView, params);
        }
        if (!shipping.isEmpty()) {
            title = res.getString(R.string.str_shipping_address);
            cardView = createExpandableCard(shipping, title, R.drawable.ic_shipping, true, "expanded_card_view_order_shipping_address");
            container.addView(cardView, params);
        }

        if (!customerNote.isEmpty()) {
            title = res.getString(R.string.order_details_customer_note_group_title);
            cardView = createExpandableCard(customerNote, title, R.drawable.ic_order_customer_note, true, "expanded_card_view_order_customer_note");
            container.addView(cardView, params);
        }

        if (!additionalDetailsFields.isEmpty()) {
            title = res.getString(R.string.str_additional_details);
            cardView = createExpandableCard(
                    additionalDetailsFields,
                    title,
                    R.drawable.ic_order_additional_details,
                    true,
                    "expanded_card_view_order_custom_fields"
            );
            container.addView(cardView, params);
        }
    }

}
