package com.tordabex.widgets;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The list divider between the rows of a list screen (orientation as LinearLayoutManager's).
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
