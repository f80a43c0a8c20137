/*
 * Backs a selection spinner with the editor's statuses list, takes the selected row from
 * getStatusIndex, and labels each row with the entry's value rather than its name.
 */
package com.tordabex.products.edit.adapter;

import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.products.edit.woocommerce.EditDataSource;
import com.tordabex.products.edit.value.KeyValue;

public class ItemListAdapter extends SelectionSpinnerAdapter<KeyValue> {
    private EditDataSource editor;

    public ItemListAdapter(EditDataSource editor) {
        super(editor.getStatuses());
        this.editor = editor;
    }

    @Override
    protected int getSelectedIndex() {
        return editor.getStatusIndex();
    }

    @Override
    protected String getLabel(int position) {
        return editor.getStatuses().get(position).getValue();
    }
}
