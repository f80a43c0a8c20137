/*
 * Backs a selection spinner with the list returned by the editor's cleanupRemovedImages, takes the
 * selected row from getBackorderIndex, and labels each row with the value of that list's entry.
 */
package com.tordabex.products.edit.adapter;

import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.products.edit.woocommerce.EditDataSource;
import com.tordabex.products.edit.value.KeyValue;

public class OptionListAdapter extends SelectionSpinnerAdapter<KeyValue> {
    private EditDataSource editor;

    public OptionListAdapter(EditDataSource editor) {
        super(editor.cleanupRemovedImages());
        this.editor = editor;
    }

    @Override
    protected int getSelectedIndex(){
        return editor.getBackorderIndex();
    }

    @Override
    protected String getLabel(int position) {
        return editor.cleanupRemovedImages().get(position).getValue();
    }
}
