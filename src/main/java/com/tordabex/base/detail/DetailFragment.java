/*
 * Base for detail screens: a subclass inflates rootView and sets presenter, then this class looks
 * up the shared views, installs the toolbar as the action bar and routes navigation clicks to back
 * handling. Tapping the customer name opens that customer's details, through the two-pane host or
 * as a new fragment in one-pane mode. The item to show arrives through bindItem, and stopping
 * cancels the presenter's task.
 */
package com.tordabex.base.detail;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.BaseFragment;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.util.VersionUtils;

public abstract  class DetailFragment extends BaseFragment {


    protected DetailPresenter presenter;

    /**
     * Number dialled by callCustomer; it is set through setPhone2.
     */
    private String phone;

    protected TextView customerNameView;

    public void setPhone2(String phone) {
        this.phone = phone;
    }

    public void callCustomer(){
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission; the launch
        // itself goes through VersionUtils.
        callIntent.setData(Uri.parse("tel:" + phone));
        VersionUtils.startActivitySafely(getActivity(), getResources(), callIntent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Nothing is inflated here, so rootView must already be set by the subclass; the layout
        // needs R.id.toolbar because onViewCreated uses it without a null check.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        loadingLayout = (LinearLayout)rootView.findViewById(R.id.progress_bar);
        customerNameView = (TextView) rootView.findViewById(R.id.customer_name);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Up and home buttons are shown only when the app is not in two-pane mode. The customer click below
        // casts the host to TwoPaneActivity in two-pane mode and to OnePaneActivity otherwise.
        if(!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        }
        // The navigation icon behaves exactly like the device back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        if(!MainApp.getInstance().isTwoPane() && customerNameView != null){
            // One-pane mode bolds the name; two-pane keeps the layout's typeface.
            customerNameView.setTypeface(customerNameView.getTypeface(), Typeface.BOLD);
        }

        if(customerNameView != null){
            customerNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // customerId stays 0 until the presenter sets it, so ids of 0 or below make
                    // the tap do nothing.
                    if(presenter.getCustomerId() > 0){
                        if(MainApp.getInstance().isTwoPane()){
                            ((TwoPaneActivity)getActivity())
                                    .openDetails(22,new CustomerModel(presenter.getCustomerId()));
                        } else {
                            CustomerDetailsFragment fragment = new CustomerDetailsFragment();
                            // The new fragment receives a model that carries only the customer id.
                            fragment.bindItem(new CustomerModel(presenter.getCustomerId()));
                            ((OnePaneActivity)getActivity()).showFragment("CustomerDetailsFrahment",fragment);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the action bar is reclaimed, because another fragment may have
        // installed its own toolbar meanwhile.
        if(!hidden){
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            if(!MainApp.getInstance().isTwoPane())
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Receives the item to display as Object, so each subclass casts it to its own model type.
     */
    public abstract void bindItem(Object model);

    @Override
    public void onStop() {
        super.onStop();
        // presenter may be null when a subclass never assigned it.
        if(presenter != null){
            presenter.cancelTask();
        }
    }
}
