/*
 * Binds each ProductItem to a recycled row. The row shows the product's name and its description,
 * with the purchase line added underneath when the item is owned. The price slot shows either the
 * price or the owned label.
 */
package com.tordabex.in_app_billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;

/**
 * List adapter of the in-app products: name, description and price, or "owned" with the
 * purchase for a product the user has.
 */
public class ProductAdapter extends ArrayAdapter<ProductItem> {

    public ProductAdapter(Context context) {
        super(context, R.layout.in_app_product_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row is reused as it is, and every text field is set below, so no text
            // from a product shown earlier can remain.
            view = LayoutInflater.from(getContext()).inflate(R.layout.in_app_product_item, parent, false);
        }

        ProductItem item = getItem(position);
        // Ownership comes only from the ProductItem: it counts as owned when it carries a purchase
        // description.
        PurchaseItem purchaseItem = item.getPurchaseItem();

        ((TextView) view.findViewById(R.id.product_name)).setText(purchaseItem.getName());
        ((TextView) view.findViewById(R.id.product_description)).setText(item.isOwned()
                ? purchaseItem.getDescription() + "\n" + item.getPurchaseDescription()
                : purchaseItem.getDescription());
        ((TextView) view.findViewById(R.id.product_price)).setText(item.isOwned()
                ? getContext().getString(R.string.in_app_product_owned)
                : purchaseItem.getPrice());

        return view;
    }
}
