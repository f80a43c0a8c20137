/*
 * Turns one order-detail JSON response into lists of label/value rows for display, one list per
 * section: customer contact, money totals, billing address, shipping address, customer note and
 * custom fields. Each public method reads the nested "order_info" object from the same top-level
 * response. It checks a fixed set of keys in a fixed order and, for each key present, adds a
 * ServerSettings that pairs a label from the Context's string resources with the field's text. The
 * only state is the Context, so the methods can run in any order, and more than once, on the same
 * response.
 */
package com.tordabex.orders;

import android.content.Context;
import android.content.res.Resources;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;

import com.tordabex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the Context, so one instance can parse any number of responses; every
 * method builds and returns a fresh list that the caller owns.
 */
public class OrderInfoParser {

    /**
     * Used only to reach the app's string resources for row labels, so it must be non-null before
     * any parse method runs, or the label lookup throws NullPointerException.
     */
    Context context;

    public OrderInfoParser(Context context) {
        this.context = context;
    }

    public ArrayList<ServerSettings> parseCustomerInfo(JSONObject mainObject) {
        Logger.debug("Parse customer info");
        JSONObject orderInfoJsonObj = null;
        // getJSONObject throws when "order_info" is absent or is not an object, for example a
        // string or array. The exception is only logged, so the variable stays null and the check
        // below returns an empty list instead of failing.
        try {
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }
        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        // An empty list, rather than null, lets callers treat "no order info" the same as "order
        // info with none of these keys".
        if (orderInfoJsonObj == null) {
            Logger.error("Order info = null");
            return orderInfoOptions;
        }
        // Resources are fetched only after the null check, so a response without order info never
        // touches the Context.
        Resources resources = context.getResources();
        // One try covers every field. A JSONException on any field ends the method with the rows
        // added so far, so later fields are dropped rather than the whole section.
        try {
            // has() guards each getString, which would otherwise throw for a missing key.
            // getString also turns a number value into its text form, so numeric fields still
            // produce a row.
            if (orderInfoJsonObj.has("customer")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_customer), orderInfoJsonObj.getString("customer")));
            }
            if (orderInfoJsonObj.has("telephone")) {
                // Phone and email rows use the longer constructor with an item-type tag
                // ("phone_item" or "email_item") and three flags. Plain text rows use the
                // two-argument form.
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_phone), orderInfoJsonObj.getString("telephone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("email")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_email), orderInfoJsonObj.getString("email"), "email_item", true, false, true));
            }
            if (orderInfoJsonObj.has("comment")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_comment), orderInfoJsonObj.getString("comment")));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        // Holds whatever was added before any exception, possibly nothing.
        return orderInfoOptions;
    }

    /**
     * Builds the money rows. Most come from keys of "order_info", and one block reads an array
     * from the top level of mainObject. Example: order_info {"subtotal":"10.00","g_total":"12.00"}
     * plus top-level "order_total":[{"title":"Tax","value":"2.00"}] gives three rows in this
     * order: subtotal label/10.00, grand-total label/12.00, then Tax/2.00. The array rows come
     * after every key checked before it, whatever their position in the JSON.
     */
    public ArrayList<ServerSettings> parseTotals(JSONObject mainObject) {
        Logger.debug("Parse totals");
        JSONObject orderInfoJsonObj = null;
        try {
            // Same lookup and null handling as the other methods; a missing or non-object
            // "order_info" returns an empty list even when the top-level "order_total" array
            // exists.
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }

        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        if (orderInfoJsonObj == null) {
            Logger.error("Order info = null");
            return orderInfoOptions;
        }

        // All lookups share this one try, so an exception stops every later check, including the
        // top-level array and the order_subtotal to order_total keys after it.
        try {
            Resources resources = context.getResources();
            // Each key that is present adds one row. If a response carries keys from several
            // groups, all of them appear, in the order they are checked.
            if (orderInfoJsonObj.has("total_products")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_products), orderInfoJsonObj.getString("total_products")));
            }
            if (orderInfoJsonObj.has("total_products_wt")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_products_wt), orderInfoJsonObj.getString("total_products_wt")));
            }
            if (orderInfoJsonObj.has("total_discounts")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_discounts), orderInfoJsonObj.getString("total_discounts")));
            }
            if (orderInfoJsonObj.has("total_shipping")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_shipping), orderInfoJsonObj.getString("total_shipping")));
            }
            if (orderInfoJsonObj.has("total_wrapping")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_wrapping), orderInfoJsonObj.getString("total_wrapping")));
            }
            if (orderInfoJsonObj.has("total_paid_real")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_total_paid_real), orderInfoJsonObj.getString("total_paid_real")));
            }
            // Uses the same label as "d_amount" further down, so a response with both keys shows
            // two rows under one label.
            if (orderInfoJsonObj.has("discount")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_d_amount), orderInfoJsonObj.getString("discount")));
            }
            if (orderInfoJsonObj.has("subtotal")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_subtotal), orderInfoJsonObj.getString("subtotal")));
            }
            if (orderInfoJsonObj.has("sh_amount")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_sh_amount), orderInfoJsonObj.getString("sh_amount")));
            }
            if (orderInfoJsonObj.has("tax_amount")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_tax_amount), orderInfoJsonObj.getString("tax_amount")));
            }
            if (orderInfoJsonObj.has("d_amount")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_d_amount), orderInfoJsonObj.getString("d_amount")));
            }
            if (orderInfoJsonObj.has("g_total")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_g_total), orderInfoJsonObj.getString("g_total")));
            }
            if (orderInfoJsonObj.has("t_paid")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_t_paid), orderInfoJsonObj.getString("t_paid")));
            }
            if (orderInfoJsonObj.has("t_refunded")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_t_refunded), orderInfoJsonObj.getString("t_refunded")));
            }
            if (orderInfoJsonObj.has("t_due")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_t_due), orderInfoJsonObj.getString("t_due")));
            }
            if (orderInfoJsonObj.has("coupon_discount")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_coupon_discount), orderInfoJsonObj.getString("coupon_discount")));
            }
            if (orderInfoJsonObj.has("shipping_cost")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_shipping_cost), orderInfoJsonObj.getString("shipping_cost")));
            }
            if (orderInfoJsonObj.has("payment_surcharge")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_payment_surcharge), orderInfoJsonObj.getString("payment_surcharge")));
            }
            // Title/value pairs sent at the top level of the response
            if (mainObject.has("order_total")) {
                // getJSONArray throws if "order_total" exists at the top level but is not an
                // array. The exception jumps to the shared catch and skips every field after this
                // block.
                JSONArray optionsArr = mainObject.getJSONArray("order_total");
                // An empty array adds no rows, and checking continues with the keys below.
                if (optionsArr.length() > 0) {
                    for (int i = 0; i < optionsArr.length(); i++) {
                        // Each element must be an object with both "title" and "value"; if either
                        // is missing, getString throws and the loop stops at that element. Earlier
                        // items remain in the list.
                        JSONObject item = optionsArr.getJSONObject(i);
                        // Unlike every other row, the label comes from the server text, not from a
                        // string resource, so it is shown exactly as sent.
                        orderInfoOptions.add(new ServerSettings(item.getString("title"), item.getString("value")));
                    }
                }
            }
            // These keys are read from "order_info", not the top level, even though the array
            // above was read from mainObject.
            if (orderInfoJsonObj.has("order_subtotal")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_order_subtotal), orderInfoJsonObj.getString("order_subtotal")));
            }
            if (orderInfoJsonObj.has("order_shipment")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_order_shipment), orderInfoJsonObj.getString("order_shipment")));
            }
            if (orderInfoJsonObj.has("order_payment")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_order_payment), orderInfoJsonObj.getString("order_payment")));
            }
            // "total_paid" and "order_total" share one label, so if both are present the list ends
            // with two rows under that label.
            if (orderInfoJsonObj.has("total_paid")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_total), orderInfoJsonObj.getString("total_paid")));
            }
            if (orderInfoJsonObj.has("order_total")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_total), orderInfoJsonObj.getString("order_total")));
            }
        } catch (JSONException e) {
            // Only logged; the caller gets the partial list.
            Logger.error(e);
        }

        return orderInfoOptions;
    }

    /**
     * Builds the billing rows from several alternative key families (billing_*, i_*, p_*, b_* and
     * payment_method_mag), checked one family after another. Several families can be present at
     * once, and each present key adds a row, so one response can yield more than one name or city
     * row. The rows group by family in the order of the checks.
     */
    public ArrayList<ServerSettings> parseBillingInfo(JSONObject mainObject) {
        Logger.debug("Parse billing");
        JSONObject orderInfoJsonObj = null;

        try {
            // When "order_info" is missing or not an object, the method returns an empty list
            // below.
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }

        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        if (orderInfoJsonObj == null) {
            Logger.error("Order info = null");
            return orderInfoOptions;
        }

        // A single try again: one bad field drops it and every field after it in this method.
        try {
            Resources resources = context.getResources();
            // Plain text rows use the two-argument form. The label is chosen per key, so different
            // keys can map to the same label, such as every *_name key to the name label.
            if (orderInfoJsonObj.has("billing_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("billing_name")));
            }
            if (orderInfoJsonObj.has("billing_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("billing_company")));
            }
            if (orderInfoJsonObj.has("billing_street_address")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_street), orderInfoJsonObj.getString("billing_street_address")));
            }
            if (orderInfoJsonObj.has("billing_suburb")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_suburb), orderInfoJsonObj.getString("billing_suburb")));
            }
            if (orderInfoJsonObj.has("billing_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("billing_city")));
            }
            if (orderInfoJsonObj.has("billing_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("billing_postcode")));
            }
            if (orderInfoJsonObj.has("billing_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("billing_state")));
            }
            if (orderInfoJsonObj.has("billing_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("billing_country")));
            }

            // The i_* keys are checked in two runs, with the p_* keys between them, so their rows
            // do not sit together in the output when both families are present.
            if (orderInfoJsonObj.has("i_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("i_name")));
            }
            if (orderInfoJsonObj.has("i_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("i_company")));
            }
            // The payment-method row from "p_method" comes before the p_* address rows, matching
            // the order of checks.
            if (orderInfoJsonObj.has("p_method")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_p_method), orderInfoJsonObj.getString("p_method")));
            }
            if (orderInfoJsonObj.has("p_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("p_name")));
            }
            if (orderInfoJsonObj.has("p_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("p_company")));
            }
            if (orderInfoJsonObj.has("p_address_1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_1), orderInfoJsonObj.getString("p_address_1")));
            }
            if (orderInfoJsonObj.has("p_address_2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_2), orderInfoJsonObj.getString("p_address_2")));
            }
            if (orderInfoJsonObj.has("p_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("p_city")));
            }
            if (orderInfoJsonObj.has("p_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("p_postcode")));
            }
            if (orderInfoJsonObj.has("p_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("p_country")));
            }
            if (orderInfoJsonObj.has("p_zone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_zone), orderInfoJsonObj.getString("p_zone")));
            }

            // i_address1 and i_address2 use different labels from p_address_1 and p_address_2,
            // even though both describe address lines.
            if (orderInfoJsonObj.has("i_address1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address), orderInfoJsonObj.getString("i_address1")));
            }
            if (orderInfoJsonObj.has("i_address2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_line_2), orderInfoJsonObj.getString("i_address2")));
            }
            if (orderInfoJsonObj.has("i_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("i_city")));
            }
            if (orderInfoJsonObj.has("i_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("i_state")));
            }
            if (orderInfoJsonObj.has("i_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("i_postcode")));
            }
            if (orderInfoJsonObj.has("i_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("i_country")));
            }
            if (orderInfoJsonObj.has("i_other")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_other), orderInfoJsonObj.getString("i_other")));
            }
            // Both i_* phone numbers use the six-argument form with the "phone_item" tag, in
            // contrast to the two-argument rows around them.
            if (orderInfoJsonObj.has("i_phone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_home), orderInfoJsonObj.getString("i_phone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("i_phone_mobile")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_mobile), orderInfoJsonObj.getString("i_phone_mobile"), "phone_item", true, false, true));
            }

            // Starts the b_* family, beginning with the payment method from "payment_method_mag".
            if (orderInfoJsonObj.has("payment_method_mag")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_p_method), orderInfoJsonObj.getString("payment_method_mag")));
            }
            if (orderInfoJsonObj.has("b_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("b_name")));
            }
            // The email row carries the "email_item" tag, like the customer email in
            // parseCustomerInfo.
            if (orderInfoJsonObj.has("b_email")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_email), orderInfoJsonObj.getString("b_email"), "email_item", true, false, true));
            }
            if (orderInfoJsonObj.has("b_telephone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("b_telephone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("b_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("b_company")));
            }
            if (orderInfoJsonObj.has("b_address")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address), orderInfoJsonObj.getString("b_address")));
            }
            if (orderInfoJsonObj.has("b_address_1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_1), orderInfoJsonObj.getString("b_address_1")));
            }
            if (orderInfoJsonObj.has("b_address_2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_2), orderInfoJsonObj.getString("b_address_2")));
            }
            if (orderInfoJsonObj.has("b_street")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_street), orderInfoJsonObj.getString("b_street")));
            }
            if (orderInfoJsonObj.has("b_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("b_city")));
            }
            if (orderInfoJsonObj.has("b_region")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_region), orderInfoJsonObj.getString("b_region")));
            }
            if (orderInfoJsonObj.has("b_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("b_postcode")));
            }
            // b_postcode, b_zip and b_zipcode all map to the postcode label; each key present adds
            // its own row.
            if (orderInfoJsonObj.has("b_zip")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("b_zip")));
            }
            if (orderInfoJsonObj.has("b_zipcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("b_zipcode")));
            }
            // b_country_id and b_country both use the country label, and the value is shown as
            // given, with no lookup from id to name.
            if (orderInfoJsonObj.has("b_country_id")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("b_country_id")));
            }
            if (orderInfoJsonObj.has("b_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("b_country")));
            }
            if (orderInfoJsonObj.has("b_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("b_state")));
            }
            // b_phone and b_phone_1 share the phone label, while b_phone_2 uses the mobile label.
            if (orderInfoJsonObj.has("b_phone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("b_phone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("b_phone_1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("b_phone_1"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("b_phone_2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_mobile), orderInfoJsonObj.getString("b_phone_2"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("b_fax")) {
                // The fax row uses the four-argument constructor (tag plus one flag), not the
                // six-argument form used by the phone rows above it.
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_fax), orderInfoJsonObj.getString("b_fax"), "phone_item", true));
            }
        } catch (JSONException e) {
            // Only logged; the rows gathered before the failing field are still returned.
            Logger.error(e);
        }
        return orderInfoOptions;
    }

    /**
     * Builds the shipping rows from the delivery_*, d_*, s_* and shipping_method_mag keys, in the
     * same pattern as parseBillingInfo. The d_* and s_* blocks follow the i_* and b_* billing
     * layouts key for key, with their own prefixes.
     */
    public ArrayList<ServerSettings> parseShippingInfo(JSONObject mainObject) {
        Logger.debug("Parse shipping");
        JSONObject orderInfoJsonObj = null;
        try {
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            // Here the lookup failure is logged at debug level. The null check below still logs at
            // error level and returns the empty list.
            Logger.debug(e);
        }

        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        if (orderInfoJsonObj == null) {
            Logger.error("Order info = null");
            return orderInfoOptions;
        }
        // As elsewhere, one exception ends the section; fields already read stay in the returned
        // list.
        try {
            Resources resources = context.getResources();
            // delivery_* keys follow the billing_* layout: name, company, street, suburb, city,
            // postcode, state, country.
            if (orderInfoJsonObj.has("delivery_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("delivery_name")));
            }
            if (orderInfoJsonObj.has("delivery_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("delivery_company")));
            }
            if (orderInfoJsonObj.has("delivery_street_address")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_street), orderInfoJsonObj.getString("delivery_street_address")));
            }
            if (orderInfoJsonObj.has("delivery_suburb")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_suburb), orderInfoJsonObj.getString("delivery_suburb")));
            }
            if (orderInfoJsonObj.has("delivery_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("delivery_city")));
            }
            if (orderInfoJsonObj.has("delivery_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("delivery_postcode")));
            }
            if (orderInfoJsonObj.has("delivery_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("delivery_state")));
            }
            if (orderInfoJsonObj.has("delivery_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("delivery_country")));
            }

            // The d_* family mirrors the i_* billing family, including the home and mobile phone
            // rows with the "phone_item" tag.
            if (orderInfoJsonObj.has("d_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("d_name")));
            }
            if (orderInfoJsonObj.has("d_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("d_company")));
            }
            if (orderInfoJsonObj.has("d_address1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address), orderInfoJsonObj.getString("d_address1")));
            }
            if (orderInfoJsonObj.has("d_address2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_line_2), orderInfoJsonObj.getString("d_address2")));
            }
            if (orderInfoJsonObj.has("d_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("d_city")));
            }
            if (orderInfoJsonObj.has("d_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("d_state")));
            }
            if (orderInfoJsonObj.has("d_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("d_postcode")));
            }
            if (orderInfoJsonObj.has("d_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("d_country")));
            }
            if (orderInfoJsonObj.has("d_other")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_other), orderInfoJsonObj.getString("d_other")));
            }
            if (orderInfoJsonObj.has("d_phone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_home), orderInfoJsonObj.getString("d_phone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("d_phone_mobile")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_mobile), orderInfoJsonObj.getString("d_phone_mobile"), "phone_item", true, false, true));
            }

            // s_method and shipping_method_mag both use the shipping-method label; if both are
            // present, two rows appear back to back.
            if (orderInfoJsonObj.has("s_method")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_s_method), orderInfoJsonObj.getString("s_method")));
            }
            if (orderInfoJsonObj.has("shipping_method_mag")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_s_method), orderInfoJsonObj.getString("shipping_method_mag")));
            }
            if (orderInfoJsonObj.has("s_name")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_name), orderInfoJsonObj.getString("s_name")));
            }
            if (orderInfoJsonObj.has("s_email")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.str_email), orderInfoJsonObj.getString("s_email"), "email_item", true, false, true));
            }
            if (orderInfoJsonObj.has("s_company")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_company), orderInfoJsonObj.getString("s_company")));
            }
            if (orderInfoJsonObj.has("s_address")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address), orderInfoJsonObj.getString("s_address")));
            }
            if (orderInfoJsonObj.has("s_address_1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_1), orderInfoJsonObj.getString("s_address_1")));
            }
            if (orderInfoJsonObj.has("s_address_2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_address_2), orderInfoJsonObj.getString("s_address_2")));
            }
            if (orderInfoJsonObj.has("s_street")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_street), orderInfoJsonObj.getString("s_street")));
            }
            if (orderInfoJsonObj.has("s_city")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_city), orderInfoJsonObj.getString("s_city")));
            }
            if (orderInfoJsonObj.has("s_region")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_region), orderInfoJsonObj.getString("s_region")));
            }
            if (orderInfoJsonObj.has("s_postcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("s_postcode")));
            }
            // s_postcode, s_zip and s_zipcode each add a postcode row when present.
            if (orderInfoJsonObj.has("s_zip")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("s_zip")));
            }
            if (orderInfoJsonObj.has("s_zipcode")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_postcode), orderInfoJsonObj.getString("s_zipcode")));
            }
            if (orderInfoJsonObj.has("s_country_id")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("s_country_id")));
            }
            if (orderInfoJsonObj.has("s_country")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_country), orderInfoJsonObj.getString("s_country")));
            }
            if (orderInfoJsonObj.has("s_state")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_state), orderInfoJsonObj.getString("s_state")));
            }
            if (orderInfoJsonObj.has("s_phone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("s_phone"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("s_phone_1")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("s_phone_1"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("s_phone_2")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone_mobile), orderInfoJsonObj.getString("s_phone_2"), "phone_item", true, false, true));
            }
            if (orderInfoJsonObj.has("s_telephone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_phone), orderInfoJsonObj.getString("s_telephone"), "phone_item", true, false, true));
            }

            // Unlike the billing fax, this fax row uses the six-argument form.
            if (orderInfoJsonObj.has("s_fax")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_fax), orderInfoJsonObj.getString("s_fax"), "phone_item", true, false, true));
            }
            // The zone row comes last, after the phone and fax rows, because of the order of the
            // checks.
            if (orderInfoJsonObj.has("s_zone")) {
                orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_info_zone), orderInfoJsonObj.getString("s_zone")));
            }

        } catch (JSONException e) {
            // Only logged; the partial list is returned.
            Logger.error(e);
        }
        return orderInfoOptions;
    }

    /**
     * Returns at most one row: the customer note, and only when it is non-empty. Unlike the other
     * parsers, the try sits inside the has() check, since only one field is read. For example,
     * "customer_note":"" yields an empty list, while "customer_note":"Leave at door" yields one
     * row.
     */
    public ArrayList<ServerSettings> parseCustomerNote(JSONObject mainObject) {
        Logger.debug("Parse customer note");
        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        JSONObject orderInfoJsonObj = null;
        try {
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }

        // A missing or non-object "order_info" gives an empty list, the same result as a missing
        // or empty note.
        if (orderInfoJsonObj == null) {
            Logger.error("Order info = null");
            return orderInfoOptions;
        }

        if (orderInfoJsonObj.has("customer_note")) {
            try {
                String customerNote = orderInfoJsonObj.getString("customer_note");
                // Only an empty string is skipped; a note made of spaces still produces a row.
                if (!customerNote.isEmpty()) {
                    Resources resources = context.getResources();
                    // Uses the three-argument constructor with a flag set to true, a form used by
                    // no other row in this class.
                    orderInfoOptions.add(new ServerSettings(resources.getString(R.string.order_details_customer_note_item_title), customerNote, true));
                }
            } catch (JSONException e) {
                // getString can fail here only if the value cannot be turned into text; the list
                // then stays empty.
                Logger.error(e);
            }
        }

        return orderInfoOptions;
    }

    /**
     * Turns "order_info"."order_custom_fields" into rows whose labels and values both come from
     * the server. The field must be an array of arrays, each holding the title at index 0 and the
     * value at index 1. For example, [["Gift","Yes"],["Source","Web"]] yields two rows, Gift/Yes
     * then Source/Web.
     */
    public ArrayList<ServerSettings> parseAdditionalData(JSONObject mainObject) {
        Logger.debug("Parse additional data");
        ArrayList<ServerSettings> orderInfoOptions = new ArrayList<>();
        JSONObject orderInfoJsonObj = null;
        try {
            orderInfoJsonObj = mainObject.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }

        // A missing custom-fields key is treated the same as missing order info: an empty list is
        // returned after logging.
        if (orderInfoJsonObj == null || !orderInfoJsonObj.has("order_custom_fields")) {
            Logger.error("Order info = null or not order custom fields");
            return orderInfoOptions;
        }

        try {
            // Each custom field is a [title, value] pair
            JSONArray additionalData = orderInfoJsonObj.getJSONArray("order_custom_fields");
            // The length is read once; the loop only reads the array and never changes it.
            int count = additionalData.length();
            for (int i = 0; i < count; i++) {
                // getJSONArray throws if an element is not itself an array, such as an object,
                // which ends the loop with the earlier rows kept.
                JSONArray arrayItem = additionalData.getJSONArray(i);
                // Entries past index 1 are ignored. An inner array with fewer than two entries
                // throws at getString and stops the loop at that element.
                orderInfoOptions.add(new ServerSettings(arrayItem.getString(0), arrayItem.getString(1)));
            }
        } catch (JSONException e) {
            // Only logged; the rows built before the bad element are returned.
            Logger.error(e);
        }
        return orderInfoOptions;
    }
}
