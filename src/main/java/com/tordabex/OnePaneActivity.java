/*
 * Hosts the one-pane layout, keeping one fragment visible in the container and tracking the way
 * back in fragmentStack, a list of fragment tags. showFragment is the path for navigation: it
 * finds or creates the fragment for a tag, hides every known screen, shows the target and pushes
 * its tag, with top-level tags restarting the stack and unlocking the drawer. onBackPressed
 * re-shows the previous tag, the stack survives recreation through saved state, and onCreate turns
 * the action and ids forwarded by MainActivity into a list with optional details on top.
 */
package com.tordabex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.abandoned_carts.list.AbandonedCartsFragment;
import com.tordabex.base.list.AbstractListFragmentView;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.gcm.PushData;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.edit.combination.generate.CombinationEditFragment;
import com.tordabex.products.edit.combination.attribute.GenerateCombinationsFragment;
import com.tordabex.products.edit.combination.adapter.CombinationFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.util.PermissionHelper;
import com.tordabex.util.SettingsHelper;

import java.util.ArrayList;

public class OnePaneActivity extends ParentActivity {

    /**
     * Work queued for after the drawer closes; onDrawerClosed posts it and clears the field, so
     * each action runs once.
     */
    Runnable pendingDrawerAction;
    FragmentManager fragmentManager;
    /**
     * Tags of the screens in back order, the last one visible; a top-level tag starts a fresh list
     * because showFragment clears it first. Saved in onSaveInstanceState and restored in onCreate.
     */
    public ArrayList<String> fragmentStack = new ArrayList<>();
    public ActionBarDrawerToggle drawerToggle2;
    public Toolbar toolbar;
    public PreferenceController preferences;
    /**
     * One-shot flag set through setFragmentPending and cleared by the next showFragment call.
     */
    boolean fragmentPending = false;

    /**
     * Time of the last back press on a single-entry stack, used for the 2000 ms double-press exit.
     */
    private long lastBackPressTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_pane);

        SettingsHelper.getInstance().applyLanguage();

        showInstallConnectorDialog();

        fragmentManager = getSupportFragmentManager();

        // Records the one-pane mode in MainApp before any fragment is shown.
        MainApp.getInstance().setTwoPane(false);

        // Navigation menu
        drawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);

        // drawerLayout must be assigned before this and before any showFragment call below, since
        // showFragment sets its lock mode.
        setupNavigationDrawer();

        preferences = PreferenceController.getInstance();

        drawerToggle2 = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Calls onPrepareOptionsMenu()
                invalidateOptionsMenu();

                if (pendingDrawerAction != null) {
                    // Posting lets the close callback finish before the queued action runs.
                    new Handler().post(pendingDrawerAction);
                    pendingDrawerAction = null;
                }

                setConnectionDrawerOpen(false);

                if (MainApp.getInstance().getCurrentConnection() != null) {
                    // getCurrentConnection may load the saved connection here if the cache was
                    // cleared while the drawer was open; a changed id is stored and refreshing is
                    // turned off, while no connection stores -1 and turns refreshing on.
                    if (currentConnectionId != MainApp.getInstance().getCurrentConnection().id) {
                        currentConnectionId = MainApp.getInstance().getCurrentConnection().id;

                        setFragmentsRefreshing(false);
                    }

                    updateConnectionNameText();
                } else {
                    currentConnectionId = -1;
                    setFragmentsRefreshing(true);
                }

                // Only list fragments that are currently visible get reloadIfChanged; hidden ones
                // are skipped.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if(fragment != null && fragment.isVisible() && fragment instanceof AbstractListFragmentView) {
                        ((AbstractListFragmentView) fragment).getPresenter().reloadIfChanged();
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //hide keyboard if it is open
                View view = activity.getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (view != null) {
                    // Closes the soft keyboard so it does not stay over the opened drawer.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                super.onDrawerOpened(drawerView);
            }
        };

        drawerToggle2.setDrawerSlideAnimationEnabled(false);

        drawerLayout.addDrawerListener(drawerToggle2);

        Fragment fragment;
        String action = null;

        Intent intent = getIntent();

        if (intent != null) {
            action = intent.getAction();
            // Clearing the action means a later read of this same intent object no longer finds
            // it, so the routing below is not repeated from it.
            intent.setAction(null);
        }

        if (savedInstanceState != null) {
            // The FragmentManager restores the fragments themselves; only the tag order is
            // restored here.
            fragmentStack = savedInstanceState.getStringArrayList("fragments");

        } else if(savedInstanceState == null && action != null && action.equals("open_ordersFragment")) {
            fragmentStack = new ArrayList<>();

            fragment = new AbandonedOrdersFragment();

            Bundle argsBundle = new Bundle();

            if (intent.hasExtra("open_order_id")) {
                int orderId = intent.getIntExtra("open_order_id", 0);
                // Only a positive id is passed on; 0, the default when the extra is missing or not
                // an int, opens the plain list.
                if (orderId > 0) {
                    argsBundle.putInt("id", orderId);
                }
            }

            fragment.setArguments(argsBundle);

            // showFragment clears the stack for this top-level tag, so after the details push
            // below the stack is [ordersFragment, OrderDetailsFragment] and back returns to the
            // list.
            showFragment("ordersFragment", fragment);
            // The pushed order opens over its list, as a tap on its row opens it.
            if (argsBundle.containsKey("id")) {
                OrderDetailsFragment details = new OrderDetailsFragment();
                details.bindItem(new OrderModel(argsBundle.getInt("id")));
                showFragment("OrderDetailsFragment", details);
            }
        } else if (savedInstanceState == null && action != null && action.equals("open_customersFragment")) {
            fragmentStack = new ArrayList<>();

            fragment = new CustomerListFragment();

            Bundle argsBundle = new Bundle();

            if (intent.hasExtra("open_customer_id")) {
                int customerId = intent.getIntExtra("open_customer_id", 0);
                if (customerId > 0) {
                    argsBundle.putInt("id", customerId);
                }
            }

            fragment.setArguments(argsBundle);

            showFragment("customersFragment", fragment);
            if (argsBundle.containsKey("id")) {
                CustomerDetailsFragment details = new CustomerDetailsFragment();
                details.bindItem(new CustomerModel(argsBundle.getInt("id")));
                // The tag is spelled as in showFragment, hideFragments and onOptionsItemSelected;
                // every use must match for the fragment to be found and hidden.
                showFragment("CustomerDetailsFrahment", details);
            }
        }
        else {
            // Creates basic fragment
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                showFragment("dashboardFragment", null);
            }
        }
    }

    @Override
    void onPushReceived(PushData data) {

        // Pushes for a store other than the current connection are dropped.
        if (data.notificationId != MainApp.getInstance().getCurrentConnection().getId()) {
            return;
        }

        switch (data.title) {
            case "new_order":
                // new_order reaches the order list only when it is the top tag, that is the
                // visible screen; this relies on the stack holding at least one tag.
                if (fragmentStack.get(fragmentStack.size() -1)
                        .equals("ordersFragment")) {
                    ((AbandonedOrdersFragment) getSupportFragmentManager()
                            .findFragmentByTag("ordersFragment"))
                            .handleNotification(data);
                }
                break;

            case "order_changed":
                // order_changed goes to the details and the list whenever they exist, visible or
                // hidden, so both stay current.
                if (getSupportFragmentManager()
                        .findFragmentByTag("OrderDetailsFragment") != null) {
                    ((OrderDetailsFragment) getSupportFragmentManager()
                            .findFragmentByTag("OrderDetailsFragment"))
                            .onPushReceived(data);
                }

                if (getSupportFragmentManager().findFragmentByTag("ordersFragment") != null) {
                    ((AbandonedOrdersFragment) getSupportFragmentManager().findFragmentByTag("ordersFragment"))
                            .handleNotification(data);
                }

                break;

            case "new_customer":
                // new_customer is handled like new_order, for the customer list; any other title
                // is ignored.
                if (fragmentStack.get(fragmentStack.size() - 1).equals("customersFragment")) {
                    ((CustomerListFragment) getSupportFragmentManager()
                            .findFragmentByTag("customersFragment"))
                            .onPushMessage(data);
                }
                break;
        }
    }

    public void showFragment(String id, Fragment fragment) {
        // Runs on every screen change, including back navigation, which also calls this method.
        SettingsHelper.getInstance().applyLanguage();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // These six tags are top-level screens: the drawer can open and the stack restarts from
        // this tag. Every other tag locks the drawer closed, leaving back and the toolbar button
        // as the ways out.
        if (id.equals("abandonedCartFragment") ||
                id.equals("productsFragment") ||
                id.equals("productsOrderedFragment") ||
                id.equals("customersFragment") ||
                id.equals("ordersFragment") ||
                id.equals("dashboardFragment")) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            fragmentStack.clear();

        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // dashboardFragmentTag holds the tag now shown; onOptionsItemSelected reads it to choose
        // between the drawer and back.
        dashboardFragmentTag = id;

        if (fragment == null && id.equals("productAddFragment") && !fragmentStack.contains(id)) {
            // TwoPaneActivity's add form (section 9) of the PrestaShop store type, which the one-pane
            // product edit opens too: each add opens a new form on an empty product, so that each save
            // adds one; going back to the form (from its combinations) shows the same form again.
            fragment = new ProductEditFragmentPresta();
            ((ProductEditFragmentPresta) fragment).bindItem(new ProductModel());
        }

        // With no fragment passed, an existing fragment with this tag is reused without being
        // added again, and only a missing one is created and added. Tags not in the switch, such
        // as productDetailsFragment, must come with a fragment or already exist in the manager.
        if (fragment == null) {
            fragment = fragmentManager.findFragmentByTag(id);

            if (fragment == null) {
                switch (id) {
                    case "dashboardFragment":
                        fragment = new DashboardFragment();
                        break;
                    case "productsFragment":
                    case "productsOrderedFragment":
                        fragment = new ProductListFragment();
                        break;
                    case "customersFragment":
                        fragment = new CustomerListFragment();
                        break;
                    case "ordersFragment":
                        fragment = new AbandonedOrdersFragment();
                        break;
                    case "abandonedCartFragment":
                        fragment = new AbandonedCartsFragment();
                        break;
                    case "productsSearchedByBarcodeFragment":
                        fragment = new BarcodeSearchFragment();
                        break;
                    case "CustomerDetailsFrahment":
                        fragment = new CustomerDetailsFragment();
                        break;

                    case "ProductCombinationListFragment":
                        fragment = new CombinationFragment();
                        break;

                    case "ProductCombinationEditFragment":
                        fragment = new CombinationEditFragment();
                        break;

                    case "GenerateNewProductCombinationsFragment":
                        fragment = new GenerateCombinationsFragment();
                        break;
                }

                transaction.add(R.id.fragment_container, fragment, id);
            }
        } else {
            // A passed fragment is always added as a new one under the tag.
            transaction.add(R.id.fragment_container, fragment, id);
        }

        // Because of the cast, the pending flag expects the shown fragment to be a
        // ProductListFragment; the flag is reset either way.
        if (fragmentPending) {
            ((ProductListFragment)fragment).setPending(true);
            fragmentPending = false;
        }

        fragmentPending = false;

        // The tag is pushed even when it is already on top; onBackPressed removes that extra
        // entry.
        fragmentStack.add(dashboardFragmentTag);

        // Hiding comes before show in the same transaction, so every known screen is hidden and
        // then only the target is shown when the transaction runs.
        hideFragments(fragmentManager, transaction);

        transaction.show(fragment);

        // commit is asynchronous, so a fragment added here is not found by tag until the
        // transaction has run.
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a single top-level tag, re-showing it clears and re-pushes the stack, so it stays
        // at one entry: [productsFragment] stays [productsFragment] while its fragment is shown
        // again with the current language.
        if (fragmentStack.size() == 1) {
            showFragment(fragmentStack.get(0), null);
        }
    }

    /**
     * Each tag that can be shown must be listed here, or its fragment stays visible under the next
     * screen.
     */
    private void hideFragments(
            FragmentManager fragmentManager, FragmentTransaction transaction) {
        if (fragmentManager.findFragmentByTag("dashboardFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("dashboardFragment"));
        }

        if (fragmentManager.findFragmentByTag("ordersFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("ordersFragment"));
        }

        if (fragmentManager.findFragmentByTag("productsFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productsFragment"));
        }

        if (fragmentManager.findFragmentByTag("customersFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("customersFragment"));
        }

        if (fragmentManager.findFragmentByTag("abandonedCartFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("abandonedCartFragment"));
        }

        if (fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment"));
        }

        if (fragmentManager.findFragmentByTag("abandonedDetailsFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("abandonedDetailsFragment"));
        }

        if (fragmentManager.findFragmentByTag("abandonedProductDetailFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("abandonedProductDetailFragment"));
        }

        if (fragmentManager.findFragmentByTag("productDetailsFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productDetailsFragment"));
        }

        if (fragmentManager.findFragmentByTag("productAddFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productAddFragment"));
        }

        if (fragmentManager.findFragmentByTag("abandonedOrderDetailFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("abandonedOrderDetailFragment"));
        }

        if (fragmentManager.findFragmentByTag("productEditFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productEditFragment"));
        }

        if (fragmentManager.findFragmentByTag("customersFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("customersFragment"));
        }

        if (fragmentManager.findFragmentByTag("CustomerDetailsFrahment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("CustomerDetailsFrahment"));
        }

        if (fragmentManager.findFragmentByTag("OrderDetailsFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("OrderDetailsFragment"));
        }

        if (fragmentManager.findFragmentByTag("order_products_list_pickup") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("order_products_list_pickup"));
        }

        if (fragmentManager.findFragmentByTag("ordersFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("ordersFragment"));
        }

        if (fragmentManager.findFragmentByTag("productsOrderedFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("productsOrderedFragment"));
        }

        if (fragmentManager.findFragmentByTag("ProductCombinationListFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("ProductCombinationListFragment"));
        }

        if (fragmentManager.findFragmentByTag("ProductCombinationEditFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("ProductCombinationEditFragment"));
        }

        if (fragmentManager.findFragmentByTag("GenerateNewProductCombinationsFragment") != null) {
            transaction.hide(fragmentManager.findFragmentByTag("GenerateNewProductCombinationsFragment"));
        }
    }

    @Override
    public void onBackPressed() {
        // For example, [productsFragment, productEditFragment, ProductCombinationListFragment]
        // drops the last tag, showFragment("productEditFragment") pushes it again to give three
        // entries, and the extra one is removed, leaving [productsFragment, productEditFragment].
        // Going back to a top-level tag needs no removal because showFragment clears the stack
        // first.
        if (fragmentStack.size() > 1) {
            int lastFragmentIndex = fragmentStack.size() -1;

            String lastFragment = fragmentStack.get(lastFragmentIndex);

            // The leaving fragment is hidden but stays in the manager, so it is reused by tag if
            // shown again.
            fragmentManager.beginTransaction().
                    hide(fragmentManager.findFragmentByTag(lastFragment)).commit();

            fragmentStack.remove(lastFragmentIndex);

            showFragment(fragmentStack.get(fragmentStack.size() - 1), null);

            if(fragmentStack.size() > 1) {
                fragmentStack.remove(fragmentStack.size() - 1);
            }
        } else if (fragmentStack.size() == 1) {
            // A second press within 2000 ms of the first exits; otherwise a toast asks for another
            // press. An empty stack does neither.
            if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                System.exit(0);
                finish();
                moveTaskToBack(true);
            } else {
                showToast(getResources().getString(R.string.press_to_exit));
                lastBackPressTime  = System.currentTimeMillis();
            }
        }

        // Runs after every back press, whatever the stack size.
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // On a top-level screen the item goes to the drawer toggle; on any of these detail tags
        // any selected item acts as back and is reported as handled.
        if (!dashboardFragmentTag.equals("abandonedOrderDetailFragment") &&
                !dashboardFragmentTag.equals("abandonedProductDetailFragment") &&
                !dashboardFragmentTag.equals("productDetailsFragment") &&
                !dashboardFragmentTag.equals("productAddFragment") &&
                !dashboardFragmentTag.equals("productEditFragment") &&
                !dashboardFragmentTag.equals("OrderDetailsFragment") &&
                !dashboardFragmentTag.equals("order_products_list_pickup") &&
                !dashboardFragmentTag.equals("CustomerDetailsFrahment") &&
                !dashboardFragmentTag.equals("productsSearchedByBarcodeFragment") &&
                !dashboardFragmentTag.equals("ProductCombinationListFragment") &&
                !dashboardFragmentTag.equals("ProductCombinationEditFragment") &&
                !dashboardFragmentTag.equals("GenerateNewProductCombinationsFragment")) {
            return drawerToggle2.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }


    /**
     * Setup left side navigation menu
     */
    @Override
    public void setupNavigationDrawer() {
        super.setupNavigationDrawer();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_dashboard:
                        showFragment("dashboardFragment", null);
                        break;
                    case R.id.item_customers:
                        showFragment("customersFragment", null);
                        break;
                    case R.id.item_products:
                        showFragment("productsFragment", null);
                        break;
                    case R.id.item_orders:
                        showFragment("ordersFragment", null);
                        MainApp.getInstance().setCurrentFilter(null);
                        break;

                    case R.id.item_abandoned_cart:
                        showFragment("abandonedCartFragment", null);
                        break;
                }

                drawerLayout.closeDrawer(GravityCompat.START);

                // Returning false leaves the item not shown as selected in the NavigationView.
                return false;
            }
        });
    }

    public Fragment toggleConnectionDrawer() {
        // Returns the fragment registered under the top tag, or null if there is none; the stack
        // must not be empty.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1));

        return fragment;
    }

    // Save fragment stack
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back under "fragments" in onCreate when the activity is recreated.
        savedInstanceState.putStringArrayList("fragments", fragmentStack);
    }

    @Override
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation is shown instead of the system
            // request; 105 is the request code that the permission result will carry.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionHelper.showBarcodeCameraPermissionFragment(this);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.CAMERA},
                        105
                );
            }
        } else {
            // With the permission already granted, the scanner opens at once.
            PermissionHelper.openPickupBarcodeScanner((Activity) this);
        }
    }

    /**
     * The next showFragment call consumes this, casting the shown fragment to ProductListFragment.
     */
    public void setFragmentPending(boolean fragmentPending) {
        this.fragmentPending = fragmentPending;
    }
}
