/*
 * Spinner adapter over a fixed SpinnerItem array that colours each row's text by the item's code,
 * in both the closed spinner and its drop-down list, and can find an item's position by its code.
 */
package com.tordabex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.util.SettingsHelper;
import com.tordabex.products.SpinnerItem;

public class ItemSpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    private SpinnerItem[] items;

    public ItemSpinnerAdapter(Context context, SpinnerItem[]  items) {
        super(context, R.layout.my_simple_spinner_item,items);
        setDropDownViewResource(R.layout.my_select_dialog_singlechoice);

        this.items = items;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        return styleDropDownItem(position, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        return styleDropDownItem(position, view);
    }

    @Override
    public int getCount() {
        // Counts from the array passed in, so a null array gives an empty spinner.
        return items != null ? items.length : 0;
    }

    /**
     * Both the closed view and the drop-down rows pass through here. The colour comes from
     * SettingsHelper, keyed by the item code, with Color.BLACK as the second argument.
     */
    private View styleDropDownItem(int position, View v) {
        SpinnerItem item = items[position];

        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        textView.setTextColor(SettingsHelper.getColor(item.getCode(), Color.BLACK));
        return v;
    }

    /**
     * Scans the whole array without stopping, so with duplicate codes the last match wins. Returns
     * -1 when no code equals base.
     */
    public int indexOfName(String base){
        int result = -1;
        for (int i = 0; i < items.length; i++) {
            if(items[i].getCode().equals(base)){
                result = i;
            }
        }
        return result;
    }

}
