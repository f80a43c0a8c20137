/*
 * Shows one abandoned cart: a header with id, date, total and customer, the contact rows, and a
 * single products tab inside a ViewPager. The fragment is a passive view. onViewCreated creates an
 * AbandonedCartDetailsPresenter and gives it the cart, and the presenter then drives the setters
 * and show/hide methods here. The cart arrives through bindItem or is restored from the "item" key
 * of the saved state, and onSaveInstanceState writes it back. The views found in onCreateView must
 * exist before onViewCreated, because the presenter writes to them while the cart is being set.
 */
package com.tordabex.abandoned_carts.details;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details.adapter.CartDetailFragment;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.util.VersionUtils;

import java.util.List;

public class AbandonedCartDetailsFragment extends DetailFragment implements AbandonedCartDetailsView {
    private TextView dateView;
    private TextView totalView;
    private TextView registeredView;

    private TextView customerView;
    private TextView emailView;
    private TextView phoneView;

    private View customerContainer;
    private View registeredContainer;

    private View phoneContainer;
    private View emailContainer;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView titleView;

    /**
     * Created once per fragment in the constructor. setupTabs adds it as tab 0, and showProducts
     * gives it the product list and the cart.
     */
    public CartDetailFragment productsFragment;
    private AbandonedCartModel cart;
    private CartTabsAdapter tabsAdapter;

    /**
     * Sends taps on the phone and email rows to the presenter. The presenter reads the value from
     * its current cart and calls back callPhone or sendEmail here. Taps on any other view id are
     * ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.container_phone:
                    ((AbandonedCartDetailsPresenter)presenter).callPhone();
                    break;
                case R.id.container_email:
                    ((AbandonedCartDetailsPresenter)presenter).sendEmail();
                    break;
            }
        }
    };

    public AbandonedCartDetailsFragment() {
        productsFragment = new CartDetailFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the cart saved in onSaveInstanceState. On first creation the cart stays as
        // bindItem set it, or null.
        if (savedInstanceState != null)
            cart = savedInstanceState.getParcelable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set before super.onCreateView is called. The value that call returns is
        // ignored, and this method returns its own inflated layout.
        rootView = inflater.inflate(R.layout.fragment_abandoned_cart_details, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        titleView = (TextView) rootView.findViewById(R.id.title_id);
        dateView = (TextView) rootView.findViewById(R.id.date_value);
        totalView = (TextView) rootView.findViewById(R.id.total_value);
        registeredView = (TextView) rootView.findViewById(R.id.value_registered);
        customerView = (TextView) rootView.findViewById(R.id.value_customer);
        emailView = (TextView) rootView.findViewById(R.id.value_email);
        phoneView = (TextView) rootView.findViewById(R.id.value_phone);

        customerContainer = rootView.findViewById(R.id.container_customer);
        registeredContainer = rootView.findViewById(R.id.container_registered);
        phoneContainer = rootView.findViewById(R.id.container_phone);
        emailContainer = rootView.findViewById(R.id.container_email);

        // Underlines the email and phone values, which are the two rows wired to clickListener in
        // onViewCreated.
        emailView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Runs after viewPager and tabLayout are found, because setupTabs uses both of them.
        setupTabs();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new presenter is made each time the view is created. Its first setCart has no previous
        // cart, so it binds the header and starts a load. The click listeners are attached after
        // this because they cast and call the presenter.
        presenter = new AbandonedCartDetailsPresenter(this);
        ((AbandonedCartDetailsPresenter)presenter).setCart(cart);

        phoneContainer.setOnClickListener(clickListener);
        emailContainer.setOnClickListener(clickListener);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates into the toolbar's own menu. The menu is cleared first so that repeated calls
        // do not add the items twice.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolbarMenu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any menu item, whichever it is, reloads the cart from the server.
                presenter.load();
                return false;
            }
        });
    }

    @Override
    public void bindItem(Object item) {
        // If the presenter already exists, it gets the new cart right away and reloads only when
        // the id or the connection changed. Otherwise onViewCreated passes the cart on later.
        cart = (AbandonedCartModel)item;

        if (presenter != null) {
            ((AbandonedCartDetailsPresenter)presenter).setCart(cart);
        }
    }

    /**
     * Called to show title in fragment header
     */
    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setSpannedText(Spanned text) {
        // Writes to customerNameView, a view inherited from the base class. This is not
        // customerView, the customer contact row.
        customerNameView.setText(text);
    }

    @Override
    public void setDate(String dateString) {
        dateView.setText(dateString);
    }

    @Override
    public void setTotalText(Spanned text) {
        totalView.setText(text);
    }

    @Override
    public void setRegistered(String text) {
        registeredView.setText(text);
    }

    @Override
    public void setCustomer(String text) {
        customerView.setText(text);
    }

    @Override
    public void setEmail(String text) {
        emailView.setText(text);
    }

    @Override
    public void setPhone(String text) {
        phoneView.setText(text);
    }

    @Override
    public void showProducts(List<ProductModel> products, int cartProductsCount) {
        // Index 0 is the products tab added in setupTabs. The count shown there comes from the
        // server's total, not from the size of the list.
        tabsAdapter.updateCount(0, cartProductsCount);
        productsFragment.setData(products);
        productsFragment.setCart(cart);
    }

    @Override
    public void callPhone(String phone) {
        ((RequestPermissionPinCompatActivity)getActivity()).showFragmentMessage(phone);
    }

    @Override
    public void sendEmail(String customerEmail) {
        // ACTION_SEND with the message/rfc822 type is the usual way to ask for an email client.
        // EXTRA_EMAIL expects an array of recipients, so the single address is wrapped in one.
        Intent sendIntent = new Intent (Intent.ACTION_SEND);
        sendIntent.setType ("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{customerEmail});
        VersionUtils.startIntent (getActivity (), getResources (), sendIntent);
    }

    @Override
    public void hideContactDetails() {
        // Hides all four contact rows together. showContactDetails shows all four, and the
        // presenter then hides the empty rows one by one.
        customerContainer.setVisibility(View.GONE);
        phoneContainer.setVisibility(View.GONE);
        emailContainer.setVisibility(View.GONE);
        registeredContainer.setVisibility(View.GONE);
    }

    @Override
    public void showContactDetails() {
        customerContainer.setVisibility(View.VISIBLE);
        phoneContainer.setVisibility(View.VISIBLE);
        emailContainer.setVisibility(View.VISIBLE);
        registeredContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void reloadProducts() {
        // Clears the product list. The presenter calls this from refresh, before each load.
        productsFragment.reset();
    }

    @Override
    public void showPhone() {
        phoneContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePhone() {
        phoneContainer.setVisibility(View.GONE);
    }

    @Override
    public void showEmail() {
        emailContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmail() {
        emailContainer.setVisibility(View.GONE);
    }

    @Override
    public void showRegistered() {
        registeredContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRegistered() {
        registeredContainer.setVisibility(View.GONE);
    }

    private void setupTabs() {
        // Uses the child fragment manager because the product page lives inside this fragment.
        tabsAdapter = new CartTabsAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        tabsAdapter.addFragment(productsFragment, R.string.title_products, null);
        viewPager.setAdapter(tabsAdapter);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        int tabsCount = tabLayout.getTabCount();
        // Keeps every page alive. With the one products tab this asks for 0, and ViewPager raises
        // any value below 1 to 1.
        viewPager.setOffscreenPageLimit(tabsCount - 1);

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views must be
        // set afterwards.
        for (int i = 0; i < tabsCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View customView = tabsAdapter.createTabView(i);
                tab.setCustomView(customView);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "item" key that onCreate reads back.
        outState.putParcelable("item", cart);
    }
}
