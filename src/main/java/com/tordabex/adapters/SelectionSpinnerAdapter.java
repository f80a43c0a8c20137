/*
 * Base spinner adapter built on the application context and the platform drop-down row layout.
 * Subclasses supply each row's label and the selected position. The closed view and the drop-down
 * rows both show the subclass label in black. Drop-down rows also get the selected colour at the
 * selected position and transparent elsewhere, which clears colour left on recycled rows.
 */
package com.tordabex.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;

import java.util.List;

public abstract class SelectionSpinnerAdapter<T> extends ArrayAdapter<T> {
    public SelectionSpinnerAdapter(List<T> list) {
        super(MainApp.getInstance(), android.R.layout.simple_spinner_dropdown_item, list);
    }

    protected abstract int getSelectedIndex();

    protected abstract String getLabel(int position);

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        bindLabel(position, view);
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        bindLabel(position, view);
        view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(MainApp.getInstance(),
                position == getSelectedIndex() ? R.color.selected_item : R.color.transparent));
        return view;
    }

    private void bindLabel(int position, @NonNull View view) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Overwrites the text the superclass set, so labels come from getLabel rather than from
        // the items themselves.
        textView.setText(getLabel(position));
        textView.setTextColor(ContextCompat.getColor(MainApp.getInstance(), android.R.color.black));
    }
}
