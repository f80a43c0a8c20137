/*
 * Supplies SpinnerItem labels to SelectionSpinnerAdapter and reports the selection as the bound
 * Spinner's current position.
 */
package com.tordabex.products;

import android.widget.Spinner;

import com.tordabex.adapters.SelectionSpinnerAdapter;

import java.util.List;

public class SpinnerItemAdapter extends SelectionSpinnerAdapter<SpinnerItem> {

    private List<SpinnerItem> items;
    private Spinner spinner;

    public SpinnerItemAdapter(List<SpinnerItem> items, Spinner spinner) {
        super(items);
        this.items = items;
        this.spinner = spinner;
    }

    @Override
    protected int getSelectedIndex() {
        return spinner.getSelectedItemPosition();
    }

    @Override
    protected String getLabel(int position) {
        return items.get(position).getLabel();
    }

    /**
     * Replaces only this class's own list, which getLabel reads; the list handed to the superclass
     * constructor is not updated here.
     */
    public void setItems(List<SpinnerItem> items) {
        this.items = items;
    }
}
