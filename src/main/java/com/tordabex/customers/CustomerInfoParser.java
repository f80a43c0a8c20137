/*
 * Turns a customer JSON response into ordered lists of label/value rows, each label being a
 * localized string read through the Context passed to the constructor. Each public method reads
 * one shape of response: general profile fields, billing fields prefixed "b_", shipping fields
 * prefixed "s_", or a single address with unprefixed keys. Every method builds a fresh list. A
 * null or empty object yields an empty list. A JSONException is logged, and any rows added before
 * it stay in the returned list. Rows appear in the order of the key checks, so reordering those
 * checks reorders what is displayed.
 */
package com.tordabex.customers;

import android.content.Context;
import android.content.res.Resources;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;

import java.util.ArrayList;

import com.tordabex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoParser {

    /**
     * Supplies the Resources for every row label; it must be non-null before any parse method
     * reaches its first row.
     */
    Context context;

    public CustomerInfoParser(Context context) {
        this.context = context;
    }

    /**
     * Reads profile rows from the "general_info" object or, failing that, from "user_info". It
     * returns an empty list when neither is present.
     */
    public ArrayList<ServerSettings> parseGeneralInfo(JSONObject obj) {
        ArrayList<ServerSettings> infoList = new ArrayList<>();
        if(obj != null && obj.length() > 0) {
            JSONObject generalInfo = null;
            try {
                // "general_info" wins when both wrappers exist; "user_info" is only consulted
                // while generalInfo is still null.
                if (obj.has("general_info"))
                    generalInfo = obj.getJSONObject("general_info");
                if (generalInfo == null && obj.has("user_info"))
                    generalInfo = obj.getJSONObject("user_info");

                if (generalInfo == null)
                    return infoList;

                Resources res = context.getResources();
                // The name row is built from firstname and lastname, joined by one space only when
                // both exist. For example, "Ann" and "Lee" give "Ann Lee", while only "Lee" gives
                // "Lee" with no leading space.
                String fullName = "";
                if (generalInfo.has("firstname"))
                    fullName += generalInfo.getString("firstname");
                if (generalInfo.has("lastname")) {
                    if (!fullName.isEmpty())
                        fullName += " ";
                    fullName += generalInfo.getString("lastname");
                }
                // A "name" key replaces the joined value entirely, so
                // {"firstname":"Ann","name":"A. Lee"} shows "A. Lee".
                if (generalInfo.has("name"))
                    fullName = generalInfo.getString("name");

                // The name row is added even when it is empty, so any found info object produces
                // at least this one row.
                infoList.add(new ServerSettings(res.getString(R.string.str_name), fullName));

                if (generalInfo.has("username"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_username), generalInfo.getString("username")));
                if (generalInfo.has("role"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_role), generalInfo.getString("role")));
                if (generalInfo.has("nickname"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_nickname), generalInfo.getString("nickname")));
                if (generalInfo.has("full_name"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_display_name), generalInfo.getString("full_name")));
                if (generalInfo.has("website"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_website), generalInfo.getString("website")));
                if (generalInfo.has("address"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_address), generalInfo.getString("address")));
                if (generalInfo.has("company"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_company), generalInfo.getString("company")));
                if (generalInfo.has("zip"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_postcode), generalInfo.getString("zip")));

            } catch (JSONException e){
                Logger.logException(e);
            }
        }

        return infoList;
    }

    /**
     * User info may have a 'user_info' element with 'billing_info' and 'shipping_info' elements
     * Use only 'billing_info' field in this method
     * @param obj - JSONObject with user info, optionally wrapped in a 'user_info' object
     * @return list of pairs 'key'-'value' with user's info
     */
    public ArrayList<ServerSettings> parseBillingInfo(JSONObject obj) {
        // Picks the billing object first and then reads its "b_" keys. If "user_info" has no
        // "billing_info", or "user_info" is not an object, the original obj is read as a flat
        // object instead.
        ArrayList<ServerSettings> infoList = new ArrayList<>();
        if(obj != null && obj.has("user_info")){
            try{
                JSONObject userInfo = obj.getJSONObject("user_info");
                if (userInfo != null && userInfo.has("billing_info"))
                    obj = userInfo.getJSONObject("billing_info");
            } catch (JSONException e){
                // A failure while unwrapping is logged but does not stop parsing; the unwrapped
                // obj is still checked below.
                Logger.logException(e);
            }
        }
        if(obj != null && obj.length() > 0) {
            try {

                Resources res = context.getResources();
                if(obj.has("b_firstname"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_firstname), obj.getString("b_firstname")));
                if(obj.has("b_lastname"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_lastname), obj.getString("b_lastname")));
                if(obj.has("b_company"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_company), obj.getString("b_company")));
                if(obj.has("b_address_1"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_address_1), obj.getString("b_address_1")));
                if(obj.has("b_address_2"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_address_2), obj.getString("b_address_2")));
                if(obj.has("b_city"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_city), obj.getString("b_city")));
                if(obj.has("b_postcode"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_postcode), obj.getString("b_postcode")));
                if(obj.has("b_state"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_state), obj.getString("b_state")));
                if(obj.has("b_country"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_country), obj.getString("b_country")));
                // Phone and email rows use the longer ServerSettings constructor with an item tag
                // and two true flags, unlike the plain label/value rows above.
                if(obj.has("b_phone"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_phone), obj.getString("b_phone"), "phone_item", true, true));
                if(obj.has("b_email"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_email), obj.getString("b_email"), "email_item", true, true));

            } catch (JSONException e){
                Logger.logException(e);
            }
        }

        return infoList;
    }

    /**
     * User info may have a 'user_info' element with 'billing_info' and 'shipping_info' elements
     * Use only 'shipping_info' field in this method
     * @param obj - JSONObject with user info, optionally wrapped in a 'user_info' object
     * @return list of pairs 'key'-'value' with user's info
     */
    public ArrayList<ServerSettings> parseShippingInfo(JSONObject obj) {
        // Mirrors parseBillingInfo, but with "shipping_info" and "s_" keys, and it adds no phone
        // or email rows.
        ArrayList<ServerSettings> infoList = new ArrayList<>();
        if(obj != null && obj.has("user_info")){
            try{
                JSONObject userInfo = obj.getJSONObject("user_info");
                if (userInfo != null && userInfo.has("shipping_info"))
                    obj = userInfo.getJSONObject("shipping_info");
            } catch (JSONException e){
                Logger.logException(e);
            }
        }
        if(obj != null && obj.length() > 0) {
            try {
                Resources res = context.getResources();
                if(obj.has("s_firstname"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_firstname), obj.getString("s_firstname")));
                if(obj.has("s_lastname"))
                    infoList.add(new ServerSettings(res.getString(R.string.str_lastname), obj.getString("s_lastname")));
                if(obj.has("s_company"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_company), obj.getString("s_company")));
                if(obj.has("s_address_1"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_address_1), obj.getString("s_address_1")));
                if(obj.has("s_address_2"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_address_2), obj.getString("s_address_2")));
                if(obj.has("s_city"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_city), obj.getString("s_city")));
                if(obj.has("s_postcode"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_postcode), obj.getString("s_postcode")));
                if(obj.has("s_state"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_state), obj.getString("s_state")));
                if(obj.has("s_country"))
                    infoList.add(new ServerSettings(res.getString(R.string.order_info_country), obj.getString("s_country")));

            } catch (JSONException e){
                Logger.logException(e);
            }
        }

        return infoList;
    }

    /**
     * Reads one address object with unprefixed keys. Unlike the other methods it does no
     * unwrapping, so the caller must pass the address object itself.
     */
    public ArrayList<ServerSettings> parseAddressInfo(JSONObject obj) {
        ArrayList<ServerSettings> addressInfo = new ArrayList<>();
        if(obj != null && obj.length() > 0) {
            try {
                Resources res = context.getResources();
                    if(obj.has("alias"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.str_address_alias), obj.getString("alias")));
                    if(obj.has("first_name"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.str_firstname), obj.getString("first_name")));
                    if(obj.has("last_name"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.str_lastname), obj.getString("last_name")));
                    if(obj.has("company"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_company), obj.getString("company")));
                    if(obj.has("address1"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_address_1), obj.getString("address1")));
                    if(obj.has("address2"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_address_2), obj.getString("address2")));
                    if(obj.has("postcode"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_postcode), obj.getString("postcode")));
                    if(obj.has("city"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_city), obj.getString("city")));
                    if(obj.has("state"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_state), obj.getString("state")));
                    if(obj.has("country"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_country), obj.getString("country")));
                    // Both phone keys use the "phone_item" tag with three true flags. "phone" is
                    // labelled with the home-phone string and "phone_mobile" with the plain phone
                    // string.
                    if(obj.has("phone"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_phone_home), obj.getString("phone"), "phone_item", true, true, true));
                    if(obj.has("phone_mobile"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_phone), obj.getString("phone_mobile"), "phone_item", true, true, true));
                    if(obj.has("other"))
                        addressInfo.add(new ServerSettings(res.getString(R.string.order_info_other), obj.getString("other")));

            } catch (JSONException e){
                Logger.logException(e);
            }
        }

        return addressInfo;
    }
}
