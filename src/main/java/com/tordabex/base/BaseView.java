/*
 * Calls presenters make to toggle loading, empty state and user messages.
 */
package com.tordabex.base;

public interface BaseView {

    void showEmpty();

    void hideEmpty();

    boolean isViewActive();

    void showSnackbar(String message);

    void showLoading();

    void hideLoading();

    void showToast(String str);

}
