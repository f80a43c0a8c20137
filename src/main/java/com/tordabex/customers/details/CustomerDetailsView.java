/*
 * Contract the presenter uses to drive the customer details screen: header setters, email sending,
 * clearing each tab and passing response JSON to the orders and addresses tabs.
 */
package com.tordabex.customers.details;

import com.tordabex.base.detail.DetailView;

import org.json.JSONObject;

interface CustomerDetailsView extends DetailView {
    void setCustomerName(String name);
    void setTitle(String title);
    void setDate(String date);
    void setTotal(String total);

    void sendEmail(String email);
    void setEmail(String email);

    void refreshOrders();
    void refreshMessages();
    void refreshAddresses();
    void refreshProfile();
    void showBillingInfo(JSONObject info);
    void showAddresses(JSONObject addresses);
    void showEmailRow();
    void hideEmailRow();
}
