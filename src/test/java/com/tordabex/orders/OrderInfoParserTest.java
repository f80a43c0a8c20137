/*
 * Checks how OrderInfoParser and CustomerInfoParser turn an order or customer JSON into lists of
 * ServerSettings rows, with nothing but JSON in and rows out. In these rows getUrl carries the
 * label text, getVersion the value and getLabel the kind of row. Missing, wrongly typed or broken
 * sections must give fewer rows, never an exception.
 */
package com.tordabex.orders;

import android.content.Context;

import com.tordabex.ServerSettings;
import com.tordabex.customers.CustomerInfoParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The order and customer readers of the details screens, with labels from the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class OrderInfoParserTest {

    /**
     * The application context supplies the string resources that the parsers use as labels.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void orderDetailsBecomeLabelledRows() throws Exception {
        JSONObject order = new JSONObject("{\"order_info\":{\"customer\":\"Ann Lee\",\"telephone\":\"+1 555 0100\","
                + "\"email\":\"ann@example.com\",\"total_paid\":\"$90.70\"}}");
        OrderInfoParser parser = new OrderInfoParser(context);

        // The customer, telephone and e-mail fields give three rows, in that order. The first is
        // labelled with str_customer, and the phone row is of kind "phone_item".
        List<ServerSettings> customer = parser.parseCustomerInfo(order);
        assertEquals(3, customer.size());
        assertEquals(context.getString(com.VirtueMart.MobileAssistant.R.string.str_customer), customer.get(0).getUrl());
        assertEquals("Ann Lee", customer.get(0).getVersion());
        assertEquals("phone_item", customer.get(1).getLabel());
        assertEquals("+1 555 0100", customer.get(1).getVersion());

        // With only total_paid present, one total row is produced.
        List<ServerSettings> totals = parser.parseTotals(order);
        assertEquals(1, totals.size());
        assertEquals("$90.70", totals.get(0).getVersion());
    }

    @Test
    public void missingOrWrongOrderInfoGivesEmptySections() throws Exception {
        OrderInfoParser parser = new OrderInfoParser(context);
        // Covers a missing order_info, a string in its place and an array in its place. Each must
        // give an empty list.
        assertTrue(parser.parseCustomerInfo(new JSONObject("{}")).isEmpty());
        assertTrue(parser.parseTotals(new JSONObject("{\"order_info\":\"text\"}")).isEmpty());
        assertTrue(parser.parseBillingInfo(new JSONObject("{\"order_info\":[]}")).isEmpty());
    }

    @Test
    public void badTotalEntryKeepsRowsBeforeIt() throws Exception {
        JSONObject order = new JSONObject("{\"order_info\":{\"subtotal\":\"$80.00\",\"total_paid\":\"$90.70\"},"
                + "\"order_total\":[{\"title\":\"Tax\",\"value\":\"$4.00\"},{\"title\":\"broken\"}]}");
        // The second order_total entry has no value. Two rows are expected with "Tax" second, so
        // the rows built before the broken entry survive and nothing is built from it.
        List<ServerSettings> totals = new OrderInfoParser(context).parseTotals(order);
        assertEquals(2, totals.size());
        assertEquals("Tax", totals.get(1).getUrl());
    }

    @Test
    public void customerNameRules() throws Exception {
        CustomerInfoParser parser = new CustomerInfoParser(context);
        // The name rules: a last name alone is used as is, first and last names are joined by a
        // space, general_info.name wins over user_info, and a JSON with neither section, or null,
        // gives no rows.
        assertEquals("Lee", parser.parseGeneralInfo(new JSONObject("{\"user_info\":{\"lastname\":\"Lee\"}}")).get(0).getVersion());
        assertEquals("Ann Lee", parser.parseGeneralInfo(new JSONObject(
                "{\"user_info\":{\"firstname\":\"Ann\",\"lastname\":\"Lee\"}}")).get(0).getVersion());
        assertEquals("A. Lee", parser.parseGeneralInfo(new JSONObject(
                "{\"general_info\":{\"name\":\"A. Lee\"},\"user_info\":{\"firstname\":\"Bo\"}}")).get(0).getVersion());
        assertTrue(parser.parseGeneralInfo(new JSONObject("{\"other\":1}")).isEmpty());
        assertTrue(parser.parseGeneralInfo(null).isEmpty());
    }
}
