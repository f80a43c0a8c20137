package com.tordabex.base.list;

/**
 * A list screen whose presenter re-applies the list filter, as the activity asks of every visible
 * list when the connection drawer closes.
 */
public interface AbstractListFragmentView {
    DateFilterPresenter getPresenter();
}
