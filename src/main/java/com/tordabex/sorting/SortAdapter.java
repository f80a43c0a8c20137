/*
 * Reads the saved sort order once, in the constructor, and marks one direction on the matching row
 * in getView. A click on a direction goes through choose, which builds a new criteria, saves it
 * under the screen name when a connection exists, hands it to the presenter and notifies the view.
 * The mark does not move after a click, since saved is never reassigned.
 */
package com.tordabex.sorting;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.model.FilterCriteria;
import com.tordabex.preferences.PreferenceController;

import java.util.List;

/**
 * Rows of the sort dialog of a list screen: each sort key with an ascending and a descending
 * choice, the saved one marked. A choice is saved for the screen (its fragment tag) and applied
 * by the presenter, which reloads the list.
 */
public class SortAdapter extends ArrayAdapter<FilterCriteria> {
    private final int layoutId;
    private final DateFilterView view;
    private final String screenName;
    private final DateFilterPresenter presenter;
    private final FilterCriteria saved;

    public SortAdapter(Context context, int layoutId, List<FilterCriteria> items, DateFilterView view,
                       String screenName, DateFilterPresenter presenter) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.view = view;
        this.screenName = screenName;
        this.presenter = presenter;
        // With no current connection nothing is loaded, so no row is marked; a null from
        // loadSortOrder is also handled in getView.
        this.saved = MainApp.getInstance().getCurrentConnection() == null ? null
                : new PreferenceController(context).loadSortOrder(screenName);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled, so both selection states and both click listeners are set on every
        // call, replacing those of the previous item.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        final FilterCriteria item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.sort_title);
        TextView ascending = (TextView) row.findViewById(R.id.sort_ascending);
        TextView descending = (TextView) row.findViewById(R.id.sort_descending);
        title.setText(item.getTitle());

        // Rows are matched to the saved choice by value only. For example, a saved value "date"
        // that is descending marks only the descending label of the row whose value is "date".
        boolean isSaved = saved != null && item.getValue().equals(saved.getValue());
        ascending.setSelected(isSaved && saved.isAscending());
        descending.setSelected(isSaved && !saved.isAscending());

        ascending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(item, FilterCriteria.ASCENDING);
            }
        });
        descending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(item, FilterCriteria.DESCENDING);
            }
        });
        return row;
    }

    private void choose(FilterCriteria item, int direction) {
        // Copies the title and value with the clicked direction, so the list item itself is not
        // changed.
        FilterCriteria choice = new FilterCriteria(item.getTitle(), item.getValue(), direction);
        // Without a connection the choice is still applied to the list but is not saved.
        if (MainApp.getInstance().getCurrentConnection() != null) {
            new PreferenceController(getContext()).saveSortOrder(screenName, choice);
        }
        presenter.selectFilter(choice);
        // selectFilter closes the dialog only when the order changed; the same choice closes it too.
        view.onFilterChanged();
    }
}
