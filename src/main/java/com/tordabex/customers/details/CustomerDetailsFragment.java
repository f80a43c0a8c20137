/*
 * Shows one customer's detail screen: a header with name, id title, date, total and a tappable
 * email row, above a tab pager. The fragment is the passive side of CustomerDetailsView. It
 * creates a CustomerDetailsPresenter in onViewCreated, and that presenter drives all setters and
 * tab refreshes. The customer arrives through bindItem or is restored from the saved state under
 * "item". It is kept in this field so that a presenter created later still receives it. Views and
 * tabs are built in onCreateView before the presenter exists, so presenter calls never reach
 * unbound TextViews.
 */
package com.tordabex.customers.details;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.details.CartTabsAdapter;
import com.tordabex.base.OrderCallback;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.customers.details.tabs.AddressCardsTab;
import com.tordabex.customers.details.tabs.InfoTab;
import com.tordabex.customers.details.tabs.MoreAdressesTab;
import com.tordabex.customers.details.tabs.OrdersTab;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.orders.OrderModel;
import com.tordabex.util.VersionUtils;

import org.json.JSONObject;

public class CustomerDetailsFragment extends DetailFragment implements CustomerDetailsView, OrderCallback {

    /**
     * The tab fragments are created with this fragment and reused. refresh clears all four, even
     * though initTabs adds only the orders tab and possibly the addresses tab to the pager.
     */
    public OrdersTab ordersTab = new OrdersTab();
    public InfoTab profileTab = new InfoTab();
    public AddressCardsTab messagesTab = new AddressCardsTab();
    public MoreAdressesTab addressesTab = new MoreAdressesTab();

    private TextView dateText;
    private TextView totalText;
    private TextView titleText;
    private TextView emailText;
    private View emailContainer;

    private CustomerModel customer;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CartTabsAdapter tabsAdapter;


    /**
     * Only clicks from container_email are forwarded. The listener is attached in onViewCreated,
     * after the presenter exists.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.container_email) {
                ((CustomerDetailsPresenter)presenter).onEmailClick();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the customer written by onSaveInstanceState; it is handed to the presenter in
        // onViewCreated.
        if(savedInstanceState != null){
            customer = savedInstanceState.getParcelable("item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer_details, container, false);
        emailContainer = rootView.findViewById(R.id.container_email);
        dateText = (TextView) rootView.findViewById(R.id.date_value);
        totalText = (TextView) rootView.findViewById(R.id.total_value);
        titleText = (TextView) rootView.findViewById(R.id.title_id);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        emailText = (TextView) rootView.findViewById(R.id.value_email);
        emailText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        initTabs();

        // The base implementation is called after rootView and the tabs are set up; its return
        // value is ignored and rootView is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, every address group is re-expanded.
        if(!hidden)
            addressesTab.expandAll();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new presenter starts with no previous customer, so setCustomer starts a load at once.
        presenter = new CustomerDetailsPresenter(this);
        ((CustomerDetailsPresenter)presenter).setCustomer(customer);
        emailContainer.setOnClickListener(emailClickListener);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar menu is cleared before inflating, so repeated calls do not stack duplicate
        // items.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolbarMenu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Every menu item, whatever its id, reloads the customer.
                    default:
                        presenter.load();
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public void bindItem(Object item) {
        customer = (CustomerModel) item;
        // Before onViewCreated there is no presenter. The customer is then only stored, and it is
        // handed over when the presenter is created.
        if(presenter != null)
            ((CustomerDetailsPresenter)presenter).setCustomer(customer);
        ordersTab.setCustomer(customer);
    }

    @Override
    public void setCustomerName(String name) {
        customerNameView.setText(name);
    }

    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    @Override
    public void setDate(String date) {
        dateText.setText(date);
    }

    @Override
    public void setTotal(String total) {
        // The presenter passes "-.--" as a placeholder while loading; it goes through formatPrice
        // like a real total.
        totalText.setText(VersionUtils.formatPrice(total));
    }

    @Override
    public void setEmail(String email) {
        emailText.setText(email);
    }

    @Override
    public void sendEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to mail apps, and EXTRA_EMAIL requires an
        // array of recipients.
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
        VersionUtils.launchIntent(getActivity(), getResources(), intent);
    }

    @Override
    public void refreshOrders() {
        ordersTab.reset();
    }

    @Override
    public void refreshMessages() {
        messagesTab.clearCards();
    }

    @Override
    public void refreshAddresses() {
        addressesTab.clearAddresses();
    }

    @Override
    public void refreshProfile() {
        profileTab.clearContainer();
    }

    @Override
    public void showBillingInfo(JSONObject info) {
        // The whole response JSON is handed to the orders tab, which picks out its own data.
        ordersTab.setData(info);
    }

    @Override
    public void showAddresses(JSONObject addresses) {
        addressesTab.bindAddresses(addresses);
    }

    @Override
    public void showEmailRow() {
        emailContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmailRow() {
        emailContainer.setVisibility(View.GONE);
    }

    private void initTabs(){
        tabsAdapter = new CartTabsAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        tabsAdapter.addFragment(ordersTab, R.string.title_orders, null);
        // The addresses tab is left out when connectionType is 1, so there are one or two tabs.
        if(MainApp.getInstance().getCurrentConnection().connectionType != 1)
            tabsAdapter.addFragment(addressesTab, R.string.str_addresses, null);

        viewPager.setAdapter(tabsAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        tabLayout.setupWithViewPager(viewPager);

        int tabCount = tabLayout.getTabCount();
        // One less than the tab count keeps every tab alive. With two tabs the limit is 1; with
        // one tab, 0 is raised to ViewPager's minimum of 1.
        viewPager.setOffscreenPageLimit(tabCount-1);

        // Custom tab views must be set after setupWithViewPager, because that call rebuilds the
        // tabs from the adapter.
        for(int i = 0; i < tabCount; i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null){
                tab.setCustomView(tabsAdapter.createTabView(i));
            }
        }
    }

    @Override
    public void onOrderSelected(OrderModel order) {
        if(ordersTab != null)
            ordersTab.addOrder(order);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the same customer is shown after recreation.
        outState.putParcelable("item", customer);
    }
}
