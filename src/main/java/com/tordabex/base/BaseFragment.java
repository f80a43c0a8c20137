/*
 * Base for the app's fragments that fulfils BaseView by toggling optional views that subclasses
 * assign when they build their layout, and by showing toasts and snackbars. The instance is
 * retained across configuration changes and gets its options menu enabled. context and activity
 * are refreshed whenever a host activity attaches.
 */
package com.tordabex.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class BaseFragment extends Fragment implements BaseView{

    /**
     * Points at the host activity from the first attach on; it is reassigned on each later attach.
     */
    public Context context;

    public Activity activity;

    /**
     * Subclasses must inflate and assign this before their view lookups run, and showSnackbar
     * anchors to it.
     */
    protected View rootView;

    protected LinearLayout loadingLayout;

    protected SmoothProgressBar progressBar;

    protected TextView emptyView;

    protected Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the presenter and fields through rotation, which is why onAttach has to
        // repoint context and activity at the new host.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs again for each new activity, including after a configuration change.
        this.context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void showLoading() {
        // Both loading views are optional, so a layout may supply either, both or neither.
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if(loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        if(progressBar != null) progressBar.setVisibility(View.GONE);
        if(loadingLayout != null) loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public boolean isViewActive() {
        // False before attach and while the fragment is being removed or detached, so callers can
        // skip UI work with no host.
        return isAdded() && !isDetached() && !isRemoving();
    }

    @Override
    public void showToast(String msg) {
        // Skipped when the fragment is not attached, because getActivity would then return null.
        if(isViewActive())Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT).show();
    }

    public void showErrorResource(int resId){
        // Same as showToast, but takes a string resource id that Toast resolves.
        if(isViewActive())Toast.makeText(getActivity(),resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSnackbar(String message) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
