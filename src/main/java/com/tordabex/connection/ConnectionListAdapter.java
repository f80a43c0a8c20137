/*
 * Shows ConnectionItem rows, each with its name and a localized id label, and highlights one row
 * as selected. The constructor keeps its own copy of the items, which getItem and getView read.
 * setSelectedPosition only records which row gets the selected state and highlight colour; the
 * change shows the next time rows are drawn.
 */
package com.tordabex.connection;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;

import java.util.ArrayList;

public class ConnectionListAdapter extends ArrayAdapter {

    int layoutResId;
    ArrayList<ConnectionItem> items;
    Context context;
    int selectedPosition = 0;

    public ConnectionListAdapter(Context context, int resId, ArrayList<ConnectionItem> items) {
        super(context, resId, items);
        this.context = context;
        layoutResId = resId;
        // getItemAt reads this copy, so later changes to the caller's list do not reach it.
        this.items = new ArrayList<> ();
        this.items.addAll(items);
    }

    public ConnectionItem getItemAt(int position) {
        return  items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view when one is passed; otherwise inflates the layout without
        // attaching it to a parent.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        }

        ConnectionItem connectionItem = getItemAt(position);

        if (connectionItem != null) {
            TextView profileName = (TextView) convertView.findViewById(R.id.connection_title);
            profileName.setText(connectionItem.getName());
            TextView profileId = (TextView) convertView.findViewById(R.id.connection_id);
            // The label joins a localized prefix and the number, so a prefix "ID" and id 7 give
            // "ID: 7".
            profileId.setText(context.getResources().getString(R.string.connection_id) + ": " + connectionItem.getId());

            // Both branches set the selected state and the colour, because a recycled view keeps
            // the look of the row it showed last.
            if (position == selectedPosition) {
                convertView.setSelected(true);
                profileName.setTextColor(ContextCompat.getColor(context, R.color.revenue_color));
            } else {
                convertView.setSelected(false);
                profileName.setTextColor(ContextCompat.getColor(context, R.color.solid_black));
            }
        }

        return convertView;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

}
