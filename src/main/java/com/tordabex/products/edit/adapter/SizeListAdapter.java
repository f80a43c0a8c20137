/*
 * Backs a selection spinner with the editor's product types, takes the selected row from
 * getProductTypeIndex, and labels each row with the entry's value rather than its name.
 */
package com.tordabex.products.edit.adapter;

import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.products.edit.woocommerce.EditDataSource;
import com.tordabex.products.edit.value.KeyValue;

public final class SizeListAdapter extends SelectionSpinnerAdapter<KeyValue> {
    private EditDataSource editor;

    public SizeListAdapter(EditDataSource editor) {
        super(editor.getProductTypes());
        this.editor = editor;
    }

    @Override
    protected int getSelectedIndex(){
        return editor.getProductTypeIndex();
    }

    @Override
    protected String getLabel(int position) {
        return editor.getProductTypes().get(position).getValue();
    }
}
