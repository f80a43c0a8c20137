/*
 * Runs a tablet layout in which a list pane sits beside up to four detail panes, and moves between
 * them by numeric pane levels 1, 12, 23, 34 and 45. Section ids from the drawer, the bottom
 * buttons or the launch intent go through selectSection and showFragment, which show, hide or add
 * list fragments in frame_one by tag. openDetails adds, shows or rebinds a detail fragment in
 * frame_two to frame_five and then calls changePaneLevel, which animates the pane widths and
 * margins. Stepping back removes the fragment being left. paneLevel, currentSection, currentTag
 * and dashboardFragmentTag are shared state that these methods read and rewrite, so back
 * navigation depends on keeping them in step.
 */
package com.tordabex;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.abandoned_carts.list.AbandonedCartsFragment;
import com.tordabex.base.BaseFragment;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.base.list.ListFragment;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.gcm.PushData;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.orders.pickup.OrderProductsPickUpFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.products.add.opencart.CreateProductFragment;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.edit.ProductEditFragment;
import com.tordabex.products.edit.combination.generate.CombinationEditFragment;
import com.tordabex.products.edit.combination.attribute.GenerateCombinationsFragment;
import com.tordabex.products.edit.combination.adapter.CombinationFragment;
import com.tordabex.products.edit.form.ProductEditOpenCartFragment;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.widgets.CrossFadeSlidingPaneLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that coordinates the list fragments, the detail fragments and the pane animations
 * through the paneLevel, currentSection and currentTag fields.
 */
public class TwoPaneActivity extends ParentActivity {

	DrawerLayout drawerLayout2;

	LinearLayout dualPane;
	LinearLayout paneOne;
	LinearLayout paneTwo;
	LinearLayout paneThree;
	LinearLayout paneFour;
	LinearLayout paneFive;

	RelativeLayout slidingLayout;

	ActionBar actionBar;

	/**
	 * Captured the first time animatePanes leaves level 12, so that returning from 23 can restore
	 * the sliding layout's width and the dual pane's left margin. A value of 0 means the width or
	 * margin has not been captured yet.
	 */
	int savedSliderWidth, savedLeftMargin;
	CrossFadeSlidingPaneLayout slidingPaneLayout;
	/**
	 * Each two-digit value names the pair of panes in view. changePaneLevel acts only on adjacent
	 * steps (12↔23↔34↔45) and ignores any other pair.
	 */
	public int paneLevel = 1; // 1 is side pane, 12 is main(two), 23 is right
								// side(three), 34 is additional(four)
	/**
	 * -1 for none 0 for dashboard 1 for orders 2 for customers 3 for products
	 */
	public int currentSection = -1;

	/**
	 * the tag of current fragment to manage it
	 */
	public String currentTag = "";

	/**
	 * Starts as 450 dp and is converted to pixels once in onCreate. After that it holds pixels and
	 * is both the width a narrowed pane animates to and the distance a pane slides left.
	 */
	int sidePaneWidth = 450;
	Toolbar toolbar;
	TextView toolbarTitleView;
	/**
	 * Measured width of pane two after its first layout, used as the target width when animating
	 * back to level 12.
	 */
	int paneTwoWidth;

	ImageView appIconView;
	PreferenceController preferenceController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before the layout is inflated and before any string resource is read.
		SettingsHelper.getInstance().applyLanguage();

		showInstallConnectorDialog();

		setContentView(R.layout.twopane);
		MainApp.getInstance().setTwoPane(true);

		// Fragments restored from an earlier instance are removed, except a DashboardFragment. The
		// tag lookups in showFragment and openDetails then create new ones instead of reusing
		// stale ones.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (!(f instanceof DashboardFragment)) {
					getSupportFragmentManager().beginTransaction()
							.remove(f).commit();
				}
			}
		}

		// Converts the dp value to pixels and truncates it. For example, 450 dp at density 1.5
		// gives 675 px.
		sidePaneWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, sidePaneWidth, context
						.getResources().getDisplayMetrics());

		slidingPaneLayout = (CrossFadeSlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		// A fade colour of 0 (transparent) leaves the content beside the sliding pane undimmed
		// while it opens.
		slidingPaneLayout.setSliderFadeColor(0);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Steps back one pane level like onBackPressed does. At level 12 or 1 it only toggles the
		// sliding pane, and never returns to the dashboard or exits.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (paneLevel == 45) {
					changePaneLevel(34);
				} else if (paneLevel == 34) {
					changePaneLevel(23);
				} else if (paneLevel == 23) {
					changePaneLevel(12);
				} else {

					if (slidingPaneLayout.isOpen()) {
						slidingPaneLayout.closePane();
					} else {
						slidingPaneLayout.openPane();
					}
				}
			}
		});

		toolbarTitleView = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitleView.setText(getResources().getString(
				R.string.title_dashboard));

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
		}

		drawerLayout2 = (DrawerLayout) findViewById(R.id.my_drawer_layout);

		bindBottomBars();
		setupNavigationDrawer();

		slidingPaneLayout
				.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
					@Override
					public void onPanelSlide(View panel, float offset) {
					}

					@Override
					public void onPanelOpened(View panel) {
					}

					// When the drawer closes after a different connection was picked, updates the
					// store title, records the new id and refreshes the fragments. With no
					// connection the id becomes -1.
					@Override
					public void onPanelClosed(View panel) {
						setConnectionDrawerOpen(false);
						if (MainApp.getInstance().getCurrentConnection() != null) {

							if (currentConnectionId != MainApp.getInstance()
									.getCurrentConnection().id) {
								if (connectionTitleText != null) {
									connectionTitleText
											.setText(MainApp.getInstance()
													.getCurrentConnection()
													.storeTitle);
								}
								currentConnectionId = MainApp.getInstance()
										.getCurrentConnection().id;
								setFragmentsRefreshing(false);
							}
							updateConnectionNameText();

						} else {
							currentConnectionId = -1;
							setFragmentsRefreshing(true);
						}
					}
				});

		dualPane = (LinearLayout) findViewById(R.id.dual_pane);
		paneOne = (LinearLayout) findViewById(R.id.pane_one);
		paneTwo = (LinearLayout) findViewById(R.id.pane_two);
		paneThree = (LinearLayout) findViewById(R.id.pane_three);
		paneFour = (LinearLayout) findViewById(R.id.pane_four);
		paneFive = (LinearLayout) findViewById(R.id.pane_five);
		slidingLayout = (RelativeLayout) findViewById(R.id.sliding_layout);

		// Runs once, after the first layout pass, to record pane two's real width. It removes
		// itself on its first call. The branch is needed because removeOnGlobalLayoutListener
		// exists only from API 16.
		paneTwo.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (android.os.Build.VERSION.SDK_INT < 16) {
							paneTwo.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							paneTwo.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
						paneTwoWidth = paneTwo.getMeasuredWidth();
					}
				});

		preferenceController = PreferenceController.getInstance();

		appIconView = (ImageView) findViewById(R.id.md_app_icon);
		appIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = createPopupMenu(v);
				// Hides menu items by position, so reordering drawer_popup_menu changes which
				// entries vanish when no connection is set.
				if (MainApp.getInstance().getCurrentConnection() == null) {
					popupMenu.getMenu().getItem(1).setVisible(false);
					popupMenu.getMenu().getItem(2).setVisible(false);
				}
				popupMenu.show();
			}
		});

		// The action is read and then cleared on the Intent, so the same Intent object no longer
		// carries it if it is read again.
		String action = null;
		Intent data = getIntent();
		if (data != null) {
			action = data.getAction();
			data.setAction(null);
		}

		// 0 is the dashboard. A deep link switches this to 1 (orders) or 2 (customers).
		int firstFragmentToShow = 0;
		// Deep links are handled only on a fresh start, not when the activity is recreated with
		// saved state.
		if (savedInstanceState == null) {
			if (action != null && action.equals("open_ordersFragment")) {
				currentSection = -1;
				firstFragmentToShow = 1;
				// Only a positive id opens a detail. openDetails runs before selectSection, so the
				// detail fragment is added first and the list after it.
				if (data.hasExtra("open_order_id")) {
					int order_id = data.getIntExtra("open_order_id", 0);
					if (order_id > 0) {
						OrderModel order = new OrderModel(order_id);
						openDetails(11, order);
					}
				}
			} else if (action != null && action.equals("open_customersFragment")) {
				currentSection = -1;
				firstFragmentToShow = 2;
				if (data.hasExtra("open_customer_id")) {
					int customer_id = data.getIntExtra("open_customer_id", 0);
					if (customer_id > 0) {
						CustomerModel customer = new CustomerModel(customer_id);
						openDetails(22, customer);
					}
				}
			}
		}

		selectSection(firstFragmentToShow);
	}

	@Override
	public void setupNavigationDrawer() {
		super.setupNavigationDrawer();

		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {

						int itemId = menuItem.getItemId();
						// Maps drawer items to the section ids used by showFragment. Products
						// becomes 6 (barcode search) while isInProgress() is true, and any other
						// item becomes -1.
						int section = itemId == R.id.item_dashboard ? 0
								: itemId == R.id.item_orders ? 1
								: itemId == R.id.item_customers ? 2
								: itemId == R.id.item_abandoned_cart ? 4
								: itemId == R.id.item_products ? (isInProgress() ? 6 : 3) : -1;
						// Returning false leaves the NavigationView from marking the item itself.
						// highlightMenuItem sets the checked item instead.
						if (currentSection == section) {
							return false;
						}

						switch (menuItem.getItemId()) {
						case R.id.item_dashboard:
							showFragment(0);
							break;
						case R.id.item_orders:
							// Opening orders from the drawer clears any active filter so the list
							// loads unfiltered. Navigation is re-enabled first if a filter had
							// been set.
							if (MainApp.getInstance().getCurrentFilter() != null) {
								MainApp.getInstance().setNavigationEnabled(true);
							}

							MainApp.getInstance().setCurrentFilter((String) null);
							showFragment(1);
							break;
						case R.id.item_customers:
							showFragment(2);
							break;
						case R.id.item_abandoned_cart:
							showFragment(4);
							break;
						case R.id.item_products:
							showFragment(isInProgress() ? 6 : 3);
							break;
						}
						return false;
					}
				});

		// Every bottom button shares navClickListener, which repeats the drawer's section mapping.
		for (int id : navButtonIds) {
			findViewById(id).setOnClickListener(navClickListener);
		}
	}

	int[] navButtonIds = new int[] {R.id.md_dashboard, R.id.md_orders,
		R.id.md_customers, R.id.md_products, R.id.md_abandoned_carts};

	/**
	 * Same mapping and early return as the drawer listener, so the bottom buttons and the drawer
	 * open identical sections.
	 */
	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int section;
			if (view.getId() == R.id.md_dashboard) {
				section = 0;
			} else if (view.getId() == R.id.md_orders) {
				section = 1;
			} else if (view.getId() == R.id.md_customers) {
				section = 2;
			} else if (view.getId() == R.id.md_products) {
				section = isInProgress() ? 6 : 3;
			} else if (view.getId() == R.id.md_abandoned_carts) {
				section = 4;
			} else {
				section = -1;
			}

			if (currentSection == section) {
				return;
			}

			if (view.getId() == R.id.md_orders) {
				if (MainApp.getInstance().getCurrentFilter() != null) {
					MainApp.getInstance().setNavigationEnabled(true);
				}

				MainApp.getInstance().setCurrentFilter((String) null);
			}
			showFragment(section);
		}
	};

	/**
	 * Builds the connection menu for the app icon. Adding starts ConnectionConfigActivity with
	 * request code 2224, and editing starts it with action "edit_connection" and code 2223.
	 * Deleting asks for confirmation. Without a current connection, edit and delete go to
	 * ConnectionErrorHandler. Returning true marks each click as consumed.
	 */
	PopupMenu createPopupMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(context, view);
		popupMenu.getMenuInflater().inflate(
				R.menu.drawer_popup_menu, popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
						case R.id.add_new:
							Intent i = new Intent(context,
									ConnectionConfigActivity.class);
							ActivityCompat.startActivityForResult(activity, i,
									2224, null);
							break;
						case R.id.edit_current:
							if (MainApp.getInstance().getCurrentConnection() == null) {
								new ConnectionErrorHandler(context, activity)
										.handleErrorCode(1555561);
							} else {
								Intent i1 = new Intent(context,
										ConnectionConfigActivity.class);
								i1.setAction("edit_connection");
								ActivityCompat.startActivityForResult(
										activity, i1, 2223,
										null);
							}
							break;
						case R.id.delete_current:

							if (MainApp.getInstance().getCurrentConnection() == null) {
								new ConnectionErrorHandler(context, activity)
										.handleErrorCode(1555561);
							} else {
								confirmDeleteConnection(true);
							}
							break;
						}
						return true;
					}
				});
		return popupMenu;
	}

	/**
	 * Sections 5 and 6 are products views, so they highlight the products slot 3. showFragment
	 * highlights the same slot as well.
	 */
	public void selectSection(int id) {
		showFragment(id);

		if (id == 5 || id == 6) {
			highlightMenuItem(3);
		} else {
			highlightMenuItem(id);
		}
	}

	@Override
	void onPushReceived(PushData data) {
		if (data.notificationId != MainApp.getInstance().getCurrentConnection()
				.getId()) {
			return;
		}
		switch (data.title) {
		case "new_customer":
			if (currentSection == 2) {
				CustomerListFragment customersFragment = (CustomerListFragment) getSupportFragmentManager()
						.findFragmentByTag("customersFragment");
				customersFragment.onPushMessage(data);
			}

			break;
		case "order_changed":
			if (currentTag.equals("OrderDetailsFragment")) {
				OrderDetailsFragment orderFragment = (OrderDetailsFragment) getSupportFragmentManager()
						.findFragmentByTag("OrderDetailsFragment");
				orderFragment.onPushReceived(data);
			}

			if (currentSection == 1) {
				AbandonedOrdersFragment ordersFragment = (AbandonedOrdersFragment) getSupportFragmentManager()
						.findFragmentByTag("ordersFragment");
				ordersFragment.handleNotification(data);
			}

			if (currentSection == 11) {
				OrderDetailsFragment orderFragment = (OrderDetailsFragment) getSupportFragmentManager()
						.findFragmentByTag("OrderDetailsFragment");
				orderFragment.onPushReceived(data);
			}

			break;
		case "new_order":
			if (currentSection == 1) {
				AbandonedOrdersFragment ordersFragment = (AbandonedOrdersFragment) getSupportFragmentManager()
						.findFragmentByTag("ordersFragment");
				ordersFragment.handleNotification(data);
			}

			break;
		}
	}

	/**
	 * Uses the section id as a position in the drawer menu, so the drawer's item order must follow
	 * the section numbers 0 to 4. Each bottom button is selected only when it matches id, which
	 * deselects the rest.
	 */
	private void highlightMenuItem(int id) {
		navigationView.getMenu().getItem(id).setChecked(true);

		for (int buttonId: navButtonIds) {
			if (id == 0 && buttonId == R.id.md_dashboard ||
					id == 1 && buttonId == R.id.md_orders ||
					id == 2 && buttonId == R.id.md_customers ||
					id == 3 && buttonId == R.id.md_products ||
					id == 4 && buttonId == R.id.md_abandoned_carts) {
				findViewById(buttonId).setSelected(true);
			} else {
				findViewById(buttonId).setSelected(false);
			}
		}
	}

	/**
	 * Written into the arguments only when a list fragment is first created. Fragments that
	 * already exist keep the arguments they were given.
	 */
	int dateFilter;
	long dateFilterFrom;
	long dateFilterTo;

	/**
	 * Shows the list fragment for sectionId in frame_one. It hides the previous list and any open
	 * detail, creates the list on first use with date-filter arguments, resizes pane one and
	 * commits. paneLevel is reset to 1 or 12 without animation.
	 */
	public synchronized void showFragment(int sectionId) {

		SettingsHelper.getInstance().applyLanguage();
		// Read before the switch below overwrites dashboardFragmentTag, so the previously shown
		// list can be hidden.
		String prevTag = dashboardFragmentTag;
		String title;
		switch (sectionId) {
		case 0:
			dashboardFragmentTag = "dashboardFragment";
			title = getResources().getString(R.string.title_dashboard);
			// The dashboard fills the whole width, so it uses the single-pane level 1.
			paneLevel = 1;

			break;

		case 1:
			dashboardFragmentTag = "ordersFragment";
			title = getResources().getString(R.string.title_orders);
			paneLevel = 12;
			break;

		case 2:
			dashboardFragmentTag = "customersFragment";
			title = getResources().getString(R.string.title_customers);

			paneLevel = 12;
			break;

		case 3:
		case 5:
			dashboardFragmentTag = "productsFragment";
			title = getResources().getString(R.string.title_products);

			paneLevel = 12;
			break;

		case 4:
			dashboardFragmentTag = "abandonedCartFragment";
			title = getResources().getString(R.string.title_abandoned_carts);
			paneLevel = 12;
			break;
		case 6:
			dashboardFragmentTag = "productsSearchedByBarcodeFragment";
			title = getResources().getString(R.string.title_products_searched_by_barcode);
			paneLevel = 12;
			// While in progress, later products clicks map to section 6 instead of 3.
			setInProgress(true);
			break;
		// An unknown id keeps the previous tag and paneLevel, so the list already tagged is looked
		// up and shown again.
		default:

			title = getResources().getString(R.string.title_dashboard);
			break;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		if (!dashboardFragmentTag.equals(prevTag)) {
			Fragment f = fragmentManager.findFragmentByTag(prevTag);
			if (f != null) {
				fragmentTransaction.hide(f);
			}
		}

		// Every fragment stored under these tags, the dashboard included, is cast to ListFragment.
		ListFragment targetFragment = (ListFragment) fragmentManager.findFragmentByTag(dashboardFragmentTag);

		if (targetFragment == null) {
			switch (sectionId) {
			case 0:
				targetFragment = new DashboardFragment();
				break;
			case 1:
				targetFragment = new AbandonedOrdersFragment();
				break;
			case 2:
				targetFragment = new CustomerListFragment();
				break;
			case 3:
			case 5:
				targetFragment = new ProductListFragment();
				break;
			case 4:
				targetFragment = new AbandonedCartsFragment();
				break;
			case 6:
				targetFragment = new BarcodeSearchFragment();
				break;
			default:
				break;
			}

			// Returns before commit, so the transaction built so far, including the hide of the
			// previous list, is dropped.
			if (targetFragment == null) {
				return;
			}

			Bundle bundle = new Bundle();
			bundle.putInt("date_filter", dateFilter);
			bundle.putLong("date_filter_from", dateFilterFrom);
			bundle.putLong("date_filter_to", dateFilterTo);

			// Section 5 is the products list in ordered-products mode. The key is read elsewhere
			// under exactly this spelling.
			if (5 == sectionId) {
				bundle.putBoolean("ordred_products", true);
			}

			targetFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frame_one, targetFragment, dashboardFragmentTag);

		} else {

			if (6 == sectionId && isInProgress() == false) {
				targetFragment.setUserVisibleHint(true);
			}

			// Hides every known list tag, not only prevTag, so exactly one list stays visible
			// after show.
			if (fragmentManager.findFragmentByTag("dashboardFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("dashboardFragment"));
			}

			if (fragmentManager.findFragmentByTag("ordersFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("ordersFragment"));
			}

			if (fragmentManager.findFragmentByTag("productsFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("productsFragment"));
			}

			if (fragmentManager.findFragmentByTag("customersFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("customersFragment"));
			}

			if (fragmentManager.findFragmentByTag("abandonedCartFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("abandonedCartFragment"));
			}

			if (fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment") != null) {
				fragmentTransaction.hide(fragmentManager
						.findFragmentByTag("productsSearchedByBarcodeFragment"));
			}

			fragmentTransaction.show(targetFragment);
		}

		// Both a new and a reused ProductListFragment are marked pending when opened as section 5.
		if (5 == sectionId) {
			((ProductListFragment) targetFragment).setPending(true);
		}

		currentSection = sectionId;

		// hide all details
		if (currentTag != null) {
			// Hides whichever detail currentTag names, so switching sections never leaves an old
			// detail visible beside the new list.
			DetailFragment targetDetailFragment = (DetailFragment) fragmentManager
					.findFragmentByTag(currentTag);

			if (targetDetailFragment != null) {
				fragmentTransaction.hide(targetDetailFragment);
			}
		}

		// frame_one stays GONE while the transaction is built and is shown again after the commit.
		// If the activity is finishing, it stays GONE.
		findViewById(R.id.frame_one).setVisibility(View.GONE);

		if (sectionId == 5 || sectionId == 6) {
			highlightMenuItem(3);
		} else {
			highlightMenuItem(sectionId);
		}

		// Only the dashboard gets MATCH_PARENT. Every other section pins pane one to sidePaneWidth
		// so detail panes fit beside it.
		if (sectionId == 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			paneOne.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams sidePaneLayoutParams = (LinearLayout.LayoutParams) paneOne
					.getLayoutParams();
			sidePaneLayoutParams.width = sidePaneWidth;
			paneOne.setLayoutParams(sidePaneLayoutParams);
		}

		if (!isFinishing()) {
			// Allows the commit even after onSaveInstanceState. The title and visibility change
			// only when the commit happens.
			fragmentTransaction.commitAllowingStateLoss();
			toolbarTitleView.setText(title);
			findViewById(R.id.frame_one).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Places the detail for sectionId and may advance the pane level. Two-digit codes 11, 22, 33
	 * and 44, plus 9, use frame_two at level 12. Codes 111, 222, 333, 555 and 7 use frame_three at
	 * 23. Codes 444 and 666 use frame_four at 34, and 777 and 888 use frame_five at 45. Code 8
	 * picks 23 or 34 from the previous tag. Any other code targets frame_two at 12 and keeps
	 * currentTag unchanged.
	 */
	public void openDetails(int sectionId, Parcelable item) {
		SettingsHelper.getInstance().applyLanguage();
		String prevTag = currentTag;
		BaseFragment targetFragment = null;
		// Defaults to the third pane. Cases that need another pane override both values.
		int paneNeeded = 23;
		String title = null;
		int frameId = R.id.frame_three;

		switch (sectionId) {
		case 22:
			currentTag = "CustomerDetailsFrahment";
			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		case 555:
			currentTag = "OrderCustomerDetails";
			title = getResources().getString(R.string.title_order_details);
			break;
		case 11:
			currentTag = "OrderDetailsFragment";
			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		case 111:
			currentTag = "OrderProductDetails";
			title = getResources().getString(R.string.title_order_details);
			break;
		case 222:
			currentTag = "CustomerOrderDetails";
			title = getResources().getString(R.string.title_customer_details);
			break;
		case 444:
			currentTag = "CustomerOrderProductDetails";
			title = getResources().getString(R.string.title_order_details);

			paneNeeded = 34;
			frameId = R.id.frame_four;
			break;
		case 33:
			currentTag = "productDetailsFragment";
			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		case 666:

			currentTag = "ProductCombinationListFragment";

			paneNeeded = 34;
			frameId = R.id.frame_four;
			break;
		case 777:

			currentTag = "ProductCombinationEditFragment";

			paneNeeded = 45;
			frameId = R.id.frame_five;
			break;
		case 888:
			currentTag = "GenerateNewProductCombinationsFragment";
			paneNeeded = 45;
			frameId = R.id.frame_five;
			break;
		case 8:

			currentTag = "product_edit";

			// opened from a third-pane product view, the editor goes to the fourth pane
			if (prevTag.equals("OrderProductDetails") || prevTag.equals("CustomerOrderProductDetails")
					|| prevTag.equals("ProductCombinationListFragment")
					|| prevTag.equals("AbandonedCartProductDetails")) {
				paneNeeded = 34;
				frameId = R.id.frame_four;
			}

			break;
		case 9:

			currentTag = "productAddFragment";

			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		case 44:
			currentTag = "AbandonedCartDetails";
			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		case 333:
			currentTag = "AbandonedCartProductDetails";

			title = getResources().getString(R.string.title_abandoned_cart_details);
			break;
		case 7:
			currentTag = "order_products_list_pickup";
			title = getResources().getString(R.string.title_order_details);
			break;
		default:
			paneNeeded = 12;
			frameId = R.id.frame_two;
			break;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// The previous detail is hidden when the new one targets level 12, so it can be shown
		// again later. It is removed when the new one replaces it at the current level. For
		// example, opening 111 from OrderDetailsFragment at level 12 keeps the order details
		// visible while the product goes to frame_three.
		if (prevTag != null && !prevTag.equals(currentTag)) {
			if (paneNeeded == paneLevel || paneNeeded == 12) {
				Fragment f = fragmentManager.findFragmentByTag(prevTag);
				if (f != null) {
					if (paneNeeded == 12) {
						fragmentTransaction.hide(f);
					} else {
						fragmentTransaction.remove(f);
					}
				}
			}
		}

		// A fragment that already exists under currentTag is reused instead of created again.
		targetFragment = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
		if (targetFragment == null) {
			switch (sectionId) {
			case 22:
			case 555:
				targetFragment = new CustomerDetailsFragment();
				break;
			case 33:
			case 111:
			case 333:
			case 444:
				targetFragment = new ProductDetailsFragment();
				break;
			case 7:
				targetFragment = new OrderProductsPickUpFragment();
				break;
			case 8:
				// the connection type is fixed to 7 here, which matches no case
				switch (7) {
					case 1:
						if (MainApp.getInstance().getCurrentConnection().moduleVersion < 57) {
							targetFragment = new ProductEditFragment();
						} else {
							targetFragment = new ProductEditFragmentPresta();
						}
						break;
					case 2:
						targetFragment = new ProductEditOpenCartFragment();
						break;
				}
				break;
			case 9:
				switch (7) {
					case 1:
						targetFragment = new ProductEditFragmentPresta();
						break;
					case 2:
						targetFragment = new CreateProductFragment();
						break;
				}
				break;
			case 11:
			case 222:
				targetFragment = new OrderDetailsFragment();
				break;
			case 44:
				targetFragment = new AbandonedCartDetailsFragment();
				break;
			case 666:
				targetFragment = new CombinationFragment();
				((CombinationFragment) targetFragment).setProductObject(item);
				break;
			case 777:
				targetFragment = new CombinationEditFragment();
				break;
			case 888:
				targetFragment = new GenerateCombinationsFragment();
				((GenerateCombinationsFragment) targetFragment)
						.restoreCombinationModel(item);
				break;
			default:
				break;
			}
			// When nothing was created, currentTag is restored and the transaction is dropped
			// without a commit.
			if (targetFragment == null) {
				currentTag = prevTag;
				return;
			}

			// Only DetailFragment subclasses receive the item through bindItem before they are
			// added.
			if (targetFragment instanceof DetailFragment) {
				((DetailFragment) targetFragment).bindItem(item);
			}

			fragmentTransaction.add(frameId, targetFragment, currentTag);
		} else {
			// A reused combination editor or Presta product editor is swapped for a new instance
			// bound to the new item. replace also removes every other fragment in that frame. Any
			// other reused detail is rebound in place.
			if (targetFragment instanceof DetailFragment) {
				if (targetFragment instanceof CombinationEditFragment) {
					targetFragment = new CombinationEditFragment();
					((CombinationEditFragment) targetFragment).bindItem(item);
					fragmentTransaction.replace(frameId, targetFragment, currentTag);
				} else if (targetFragment instanceof ProductEditFragmentPresta)  {
					targetFragment = new ProductEditFragmentPresta();
					((ProductEditFragmentPresta) targetFragment).bindItem(item);
					fragmentTransaction.replace(frameId, targetFragment, currentTag);
				} else {
					((DetailFragment) targetFragment).bindItem(item);
				}
			}

			fragmentTransaction.show(targetFragment);
		}

		if (!isFinishing()) {
			// A plain commit, unlike showFragment's, throws if called after the state has been
			// saved.
			fragmentTransaction.commit();
			if (title != null) {
				toolbarTitleView.setText(title);
			}

			// Only moves forward. For example, at 23 opening 444 animates to 34. Because
			// changePaneLevel handles only adjacent steps, a jump of two levels leaves paneLevel
			// as it was.
			if (paneNeeded > 12 && paneNeeded != paneLevel) {
				changePaneLevel(paneNeeded);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates into the toolbar's own menu and clears it first, so repeated calls do not
		// duplicate items. Only app_settings is handled; it opens PreferencesActivity.
		Menu toolbarMenu = toolbar.getMenu();
		toolbarMenu.clear();
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.two_pane_menu, toolbarMenu);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() != R.id.app_settings) {
					return false;
				}

				Intent prefIntent = new Intent();
				prefIntent.setClass(context, PreferencesActivity.class);
				startActivity(prefIntent);
				return true;
			}
		});

		return true;
	}

	/**
	 * Moves one pane step. Forward steps only animate. Backward steps also remove the fragment
	 * under currentTag and then point currentTag at the fragment now frontmost, choosing by
	 * currentSection or by the tag just left. The toolbar title changes only when a branch sets
	 * pageTitle.
	 */
	public void changePaneLevel(int targetLevel) {

		String pageTitle = null;
		if (paneLevel == 12 && targetLevel == 23) {
			// Pane one slides left by sidePaneWidth while pane two narrows to sidePaneWidth,
			// making room for pane three. The home icon becomes a back arrow.
			animatePanes(paneOne, paneTwo, false);
			paneLevel = 23;
			if (actionBar != null) {
				actionBar
						.setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
			}
		} else if (paneLevel == 23 && targetLevel == 34) {
			animatePanes(paneTwo, paneThree, false);
			paneLevel = 34;
		} else if (paneLevel == 34 && targetLevel == 45) {
			animatePanes(paneThree, paneFour, false);
			paneLevel = 45;
		} else if (paneLevel == 45 && targetLevel == 34) {
			// paneLevel is updated only after animatePanes returns, because animatePanes reads the
			// old level to pick the width to restore.
			animatePanes(paneThree, paneFour, true);
			paneLevel = 34;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			BaseFragment f = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
			if (f != null && !isFinishing()) {
				fragmentTransaction.remove(f);
				fragmentTransaction.commitAllowingStateLoss();
			}

			// After a combination editor or generator is removed, the combination list becomes
			// current, so the next back step removes it in turn.
			if (currentTag.equals("GenerateNewProductCombinationsFragment") || currentTag
					.equals("ProductCombinationEditFragment")) {
				currentTag = "ProductCombinationListFragment";
			} 
		} else if (paneLevel == 34 && targetLevel == 23) {
			animatePanes(paneTwo, paneThree, true);
			paneLevel = 23;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			BaseFragment f = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
			if (f != null && !isFinishing()) {
				fragmentTransaction.remove(f);
				fragmentTransaction.commitAllowingStateLoss();
			}
			

			// In the customers section the third pane holds the customer's order, so its tag and
			// title become current.
			if (currentSection == 2) {
				this.currentTag = "CustomerOrderDetails";
				pageTitle = getResources().getString(R.string.title_customer_details);
			}
			
			if (currentTag.equals("ProductCombinationListFragment")) {
				currentTag = "product_edit";
			}
		} else if (paneLevel == 23 && targetLevel == 12) {
			animatePanes(paneOne, paneTwo, true);
			paneLevel = 12;
			if (actionBar != null) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
			}

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			BaseFragment f = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
			if (f != null && !isFinishing()) {
				fragmentTransaction.remove(f);
				fragmentTransaction.commitAllowingStateLoss();
			}

			// Restores the second-pane detail tag for the section, so later hides and removes find
			// the right fragment. Sections 5 and 6 keep the current tag.
			if (currentSection == 1) {
				currentTag = "OrderDetailsFragment";
				pageTitle = getResources().getString(R.string.title_orders);
			}

			if (currentSection == 2) {
				currentTag = "CustomerDetailsFrahment";
				pageTitle = getResources().getString(R.string.title_customers);
			}
			
			if (currentSection == 3) {
				currentTag = "productDetailsFragment";
				pageTitle = getResources().getString(R.string.title_products);
			}
			
			if (currentSection == 4) {
				currentTag = "AbandonedCartDetails";
				pageTitle = getResources().getString(R.string.title_abandoned_carts);
			}
		}
		if (pageTitle != null) {
			toolbarTitleView.setText(pageTitle);
		}
	}

	/**
	 * Animates one pane step over 700 ms. view slides through its left margin between 0 and
	 * -sidePaneWidth, while pane is resized. Forward, pane shrinks to sidePaneWidth. Going back
	 * from 23 it returns to paneTwoWidth; from 34 or 45 it becomes dualPane's width minus
	 * sidePaneWidth, for example 2000 - 900 = 1100 px.
	 */
	private void animatePanes(final View view, final View pane, boolean isBack) {
		// Fallback for when the layout listener has not yet recorded pane two's width.
		if(paneTwo.getMeasuredWidth() > 0 && paneTwoWidth <= 0){
			paneTwoWidth = paneTwo.getMeasuredWidth();
		}
		List<Animator> animators = new ArrayList<Animator>();

		ValueAnimator paneWidthAnimator = ValueAnimator.ofInt(pane.getWidth(), sidePaneWidth);
		if (isBack) {
			if (paneLevel != 45 && paneLevel != 34) {
				paneWidthAnimator = ValueAnimator.ofInt(pane.getWidth(), paneTwoWidth);
			} else {
				paneWidthAnimator = ValueAnimator.ofInt(
						pane.getWidth(), dualPane.getWidth() - sidePaneWidth);
			}
		}

		paneWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final int newValue = (int) valueAnimator.getAnimatedValue();
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pane.getLayoutParams();
				layoutParams.width = newValue;
				pane.setLayoutParams(layoutParams);
			}
		});
		animators.add(paneWidthAnimator);

		ValueAnimator paneOffsetAnimator = ValueAnimator.ofInt(0, -sidePaneWidth);
		if (isBack) {
			paneOffsetAnimator = ValueAnimator.ofInt(-sidePaneWidth, 0);
		}
		paneOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final int newValue = (int) valueAnimator.getAnimatedValue();
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = newValue;
				view.setLayoutParams(layoutParams);
			}
		});
		animators.add(paneOffsetAnimator);

		ValueAnimator slidingWidthAnimator = null;
		ValueAnimator pullerLeftMarginAnimator = null;
		// Leaving level 12 collapses the sliding layout's width and the dual pane's left margin to
		// 0. The original values are saved once beforehand. Returning from 23 to 12 animates them
		// back, and other steps leave them untouched.
		if (paneLevel == 12 && !isBack) {
			if (savedSliderWidth <= 0) {
				savedSliderWidth = slidingLayout.getWidth();
			}
			slidingWidthAnimator = ValueAnimator.ofInt(savedSliderWidth, 0);
			// Both dualPane and slidingLayout are cast to SlidingPaneLayout.LayoutParams, so both
			// must be direct children of a SlidingPaneLayout.
			SlidingPaneLayout.LayoutParams pullerLayoutParams = (SlidingPaneLayout.LayoutParams) dualPane.getLayoutParams();
			if (savedLeftMargin <= 0) {
				savedLeftMargin = pullerLayoutParams.leftMargin;
			}
			pullerLeftMarginAnimator = ValueAnimator.ofInt(savedLeftMargin, 0);
		} else if (paneLevel == 23 && isBack) {
			slidingWidthAnimator = ValueAnimator.ofInt(0, savedSliderWidth);
			pullerLeftMarginAnimator = ValueAnimator.ofInt(0, savedLeftMargin);
		}

		if (pullerLeftMarginAnimator != null) {
			pullerLeftMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final int newValue = (int) valueAnimator.getAnimatedValue();

					SlidingPaneLayout.LayoutParams layoutParams = (SlidingPaneLayout.LayoutParams) dualPane.getLayoutParams();
					layoutParams.leftMargin = newValue;
					dualPane.setLayoutParams(layoutParams);
				}
			});
			animators.add(pullerLeftMarginAnimator);
		}



		if (slidingWidthAnimator != null) {
			slidingWidthAnimator.addUpdateListener(
					new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							final int newValue = (int) valueAnimator.getAnimatedValue();

							SlidingPaneLayout.LayoutParams layoutParams = (SlidingPaneLayout.LayoutParams) slidingLayout.getLayoutParams();
							layoutParams.width = newValue;
							slidingLayout.setLayoutParams(layoutParams);
						}
					});
			animators.add(slidingWidthAnimator);
		}

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		set.setDuration(700);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.start();
	}

	/**
	 * Starts at 0, so the first back press at level 1 always shows the exit toast.
	 */
	private long lastBackPressTime;

	/**
	 * Steps down one pane level. At 12 it closes the drawer pane, or else returns to the
	 * dashboard. At 1 it closes the pane, or else exits on a second press within 2000 ms. For
	 * example, with presses at 10000 and 11500 ms, 12000 > 11500, so it exits; a press at 12500
	 * shows the toast again.
	 */
	@Override
	public void onBackPressed() {
		if (paneLevel == 45) {
			changePaneLevel(34);
		} else if (paneLevel == 34) {
			changePaneLevel(23);
		} else if (paneLevel == 23) {
			changePaneLevel(12);
		} else if (paneLevel == 12) {
			if (slidingPaneLayout.isOpen()) {
				slidingPaneLayout.closePane();
			} else {
				// showFragment(0) sets paneLevel to 1 again; it is assigned here before
				// highlighting and the fragment switch.
				paneLevel = 1;
				highlightMenuItem(0);
				showFragment(0);
			}
		} else {

			if (slidingPaneLayout.isOpen()) {
				slidingPaneLayout.closePane();
			} else {
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					System.exit(0);
					finish();
					moveTaskToBack(true);
				} else {
					showToast(getResources().getString(R.string.press_to_exit));
					lastBackPressTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Returns currentTag and changes no state.
	 */
	public String toggleConnectionDrawer() {
		return this.currentTag;
	}
}
