/*
 * Shows an order's tracking entries as a list and lets the user delete, edit or follow each entry
 * through a popup menu. Order JSON arrives in bindData, where its "order_tracking" array feeds a
 * TrackingAdapter and the position helpers at the end read fields back out of each row. Following
 * a number opens a dialog whose WebView loads either the store's own URL or one built from a
 * chosen carrier, and the last carrier choice is kept in preferences. Editing opens a dialog whose
 * status spinner, loader and refresh button are driven by a TrackingPresenter through the
 * TrackingView callbacks. Deleting and saving both read the order id, so setOrder must have been
 * called first.
 */
package com.tordabex.orders.details.tabs.tracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.adapters.ItemSpinnerAdapter;
import com.tordabex.base2.DataFragment;
import com.tordabex.connection.QueryParams;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.details.tabs.TrackingAdapter;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.tracking.Carrier;
import com.tordabex.tracking.CarrierListDialog;
import com.tordabex.tracking.CarrierSpinner;
import com.tordabex.tracking.CarrierUtils;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.SettingsHelper;
import com.tordabex.products.SpinnerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the presenter's TrackingView and as the listener that receives carrier picks from a
 * CarrierListDialog.
 */
public class OrderTrackingFragment extends DataFragment implements TrackingView, CarrierListDialog.OnCarrierSelectedListener {
    /**
     * Created in onCreateView. Its callbacks update the status widgets, which exist only after
     * showEditTrackingDialog has built them.
     */
    TrackingPresenter onOrderLoaded;

    Resources resources;
    LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private Spinner statusSpinner;
    private ProgressBar statusLoader;
    private ImageButton statusRefreshButton;
    private ItemSpinnerAdapter statusAdapter;
    private AlertDialog editDialog;
    private EditText trackingNumberInput;
    private CheckBox notifyCheckBox;
    private CheckBox statusCheckBox;

    RecyclerView recyclerView;
    TrackingAdapter trackingAdapter;
    /**
     * Stays null until bindData finds an "order_tracking" key, and is reset to null by
     * clearTrackingList.
     */
    JSONArray trackingArray = null;

    WebView trackingWebView;
    CarrierSpinner carrierSpinner;
    ArrayList<Carrier> carriers;
    /**
     * Holds the rank of the chosen carrier, with 0 meaning no carrier. It is restored from
     * preferences in onActivityCreated and saved again in onCarrierSelected.
     */
    int selectedCarrierId = 0;
    String selectedCarrierName;

    LinearLayout loadingLayout;
    TextView chooseCarrierText;

    private Toolbar toolbar;

    OrderModel order;
    /**
     * Identifies the scanner's result in onActivityResult, whether the activity or the parent
     * fragment started the scan.
     */
    private static final int REQUEST_CODE_BARCODE_SCANNER = 32123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registers this tab on the parent details fragment, so the parent can reach it.
        if (getParentFragment() instanceof OrderDetailsFragment) {
            ((OrderDetailsFragment) getParentFragment()).trackingTab = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        // The presenter is built here, so nothing may call into it before the view exists.
        onOrderLoaded = new TrackingPresenterImpl(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resources = context.getResources();
        // The menu below goes into the toolbar of the order details screen that holds this tab.
        toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.toolbar);
        PreferenceController controller = new PreferenceController(context);
        // Restores the carrier picked last time, falling back to 0 when none was saved.
        selectedCarrierId = controller.getIntOrDefault("selected_carrier_id", 0);
    }

    /**
     * Drops the data and detaches the adapter, so the list shows nothing until the next bindData.
     */
    public void clearTrackingList() {
        trackingArray = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu passed in is replaced by the parent toolbar's menu, which depends on
        // onActivityCreated having already set toolbar.
        menu = toolbar.getMenu();
        inflater.inflate(R.menu.details_menu, menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh_list);
        // Refresh is hidden on this tab.
        refreshItem.setVisible(false);
    }

    @Override
    protected void bindData(Object data) {
        JSONObject obj = (JSONObject) data;
        JSONObject orderInfo = null;
        try {
            orderInfo = obj.getJSONObject("order_info");
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        if (orderInfo == null) {
            setEmptyVisible(true);
            return;
        } else {
            setEmptyVisible(false);
        }

        try {
            // A missing "order_tracking" key clears the array. A value that is not an array
            // throws, and the exception is logged.
            if (obj.has("order_tracking")) {
                trackingArray = obj.getJSONArray("order_tracking");
            } else {
                trackingArray = null;
            }
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // A null or empty array shows the empty view and sets no new adapter. For example,
        // "order_tracking": [] has length 0 and takes this branch.
        if (trackingArray == null || (trackingArray != null && trackingArray.length() <= 0)) {
            setEmptyVisible(true);
            return;
        } else {
            setEmptyVisible(false);
            // The adapter is given both the array and this fragment.
            trackingAdapter = new TrackingAdapter(context, trackingArray, this);
            recyclerView.setAdapter(trackingAdapter);
        }
    }

    private void launchBarcodeScanner() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SimpleBarcodeScannerActivity.class);
        // With the app in two-pane mode, the scanner is started from the activity after setting
        // dashboardFragmentTag; otherwise it is started from the parent fragment. The result is
        // delivered to whichever of them started it.
        if (MainApp.getInstance().isTwoPane()) {
            ParentActivity.dashboardFragmentTag = "OrderDetailsFragment";
            getActivity().startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
        } else {
            getParentFragment().startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. The scanned code from the "barcode" extra reopens
        // the edit dialog pre-filled with it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_BARCODE_SCANNER:
                    String barcode = data.getStringExtra("barcode");
                    showEditTrackingDialog(barcode);
            }
        }
    }

    @Override
    public void onCarrierSelected(int rank, String carrierName) {
        selectedCarrierId = rank;
        PreferenceController controller = new PreferenceController(context);
        controller.putInt("selected_carrier_id", selectedCarrierId);
        selectedCarrierName = carrierName;
        int size = carriers.size();
        for (int i = 0; i < size; ++i) {
            if (carriers.get(i).getRank() == selectedCarrierId) {
                carrierSpinner.setSelection(i);
                break;
            }
        }
    }

    public String getSelectedCarrierName() {
        return selectedCarrierName;
    }

    /**
     * Returns early with an update prompt when AppUpdateHelper reports the module unsupported.
     * Otherwise it builds a dialog from the row at position.
     */
    private void showTrackingDialog(int position) {
        if (!AppUpdateHelper.getInstance().isModuleSupported(5003)) {
            AppUpdateHelper.getInstance().showUpdateRequiredDialog(activity, context, 5003);
            return;
        }

        if (inflater == null) inflater = activity.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_tracking, null);
        alertView.setFocusable(true);
        carrierSpinner = (CarrierSpinner) alertView.findViewById(R.id.dialog_tracking_spCarriers);
        loadingLayout = (LinearLayout) alertView.findViewById(R.id.dialog_tracking_llLoading);
        chooseCarrierText = (TextView) alertView.findViewById(R.id.dialog_tracking_tvChooseCarrier);
        trackingWebView = (WebView) alertView.findViewById(R.id.dialog_tracking_wvTracking);
        EditText hiddenEdit = (EditText) alertView.findViewById(R.id.hidden_edit);
        hiddenEdit.setFocusable(true);
        // A hidden field is given the initial focus when the dialog opens.
        hiddenEdit.requestFocus();

        final String trackingUrl = getTrackingUrl(position);
        final String trackingNumber = getTrackingNumber(position);
        final String trackingDate = getTrackingDate(position);
        String carrierName = getCarrierName(position);
        // There are three cases. If both the URL and the number are non-empty, the spinner is
        // hidden and the store URL loads directly. If only the number is set, the carrier spinner
        // is used. Otherwise a toast is shown and no dialog opens. For example, track_url "" with
        // track_number "X1" takes the spinner branch.
        if (trackingUrl != null && trackingNumber != null && trackingUrl.length() > 0 && trackingNumber.length() > 0) {
            carrierSpinner.setVisibility(View.GONE);
            isCardExpanded(trackingUrl);
        } else if (trackingNumber != null && trackingNumber.length() > 0) {
            carriers = CarrierUtils.getCarriers(resources);
            carrierSpinner.setFragment(this);
            carrierSpinner.setTrackingCode(trackingNumber);
            carrierSpinner.setCarrier(carrierName);
            carrierSpinner.setFragmentManager(getFragmentManager());
            carrierSpinner.setAdapter(new TrackingCarrierAdapter(context, android.R.layout.simple_spinner_dropdown_item, carriers));

            // Each pick hides the page and shows the choose-carrier prompt. A carrier with rank 0
            // leaves the prompt showing, while any other rank builds a URL from rank, number and
            // date and loads it.
            carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    trackingWebView.setVisibility(View.INVISIBLE);
                    chooseCarrierText.setVisibility(View.VISIBLE);
                    Carrier carrier = (Carrier) parent.getItemAtPosition(position);
                    if (carrier.getRank() != 0) {
                        String url = CarrierUtils.buildTrackingUrl(carrier.getRank(), trackingNumber, trackingDate);
                        isCardExpanded(url);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Preselects the first carrier whose rank equals the remembered id. That selection
            // fires the listener above, so a saved carrier loads at once.
            int size = carriers.size();
            for (int i = 0; i < size; ++i) {
                if (carriers.get(i).getRank() == selectedCarrierId) {
                    carrierSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            showToast(resources.getString(R.string.track_url_emtpy));
            return;
        }

        View customTitleView = inflater.inflate(R.layout.dialog_tracking_title, null);
        TextView tvTitle = (TextView) customTitleView.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.str_track_order);

        TextView tvSubtitle = (TextView) customTitleView.findViewById(R.id.tvSubtitleName);
        TextView tvSubtitleValue = (TextView) customTitleView.findViewById(R.id.tvSubtitleValue);
        // trackingNumber is non-null here, because the branch above returns whenever it is null.
        if (trackingUrl != null && trackingUrl.length() > 0 && trackingNumber.length() > 0) {
            tvSubtitle.setText(resources.getString(R.string.track_url_from_store) + ":");
            tvSubtitleValue.setText(trackingUrl);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.tvSubtitleName);
            // Converts 9dp to pixels, rounding to nearest. At density 2.0, 9 * 2.0 + 0.5 = 18.5
            // truncates to 18 px.
            int pixelPadding = (int) (9 * resources.getDisplayMetrics().density + 0.5f);
            layoutParams.setMargins(0, 0, pixelPadding, 0);
            tvSubtitleValue.setLayoutParams(layoutParams);
            RelativeLayout rlContainer = (RelativeLayout) customTitleView.findViewById(R.id.rlTitleContainer);
            // Tapping the title shows the full store URL in a toast.
            rlContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToast(trackingUrl);
                }
            });
        } else {
            tvSubtitle.setText(resources.getString(R.string.str_tracking_number) + ": ");
            tvSubtitleValue.setText(trackingNumber);
            // Tapping the number copies it to the clipboard as plain text.
            tvSubtitleValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("Tracking code", trackingNumber);
                    clipboard.setPrimaryClip(clip);

                    showToast(resources.getString(R.string.copied_to_clipboard));
                }
            });
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setView(alertView)
                .setCustomTitle(customTitleView)
                .create();

        // A failure to show is only logged, and the window attributes below are applied anyway.
        try {
            alertDialog.show();
        } catch (Exception ex) {
            timber.log.Timber.e(ex);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }

    /**
     * Shows the loading layout and hides both the page and the prompt. It turns on JavaScript, DOM
     * storage, a wide viewport and pinch zoom without on-screen controls, then loads url. The
     * WebView becomes visible only when onPageFinished fires, and each call installs a fresh
     * client that replaces the previous one.
     */
    private void isCardExpanded(String url) {
        chooseCarrierText.setVisibility(View.INVISIBLE);
        trackingWebView.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        WebSettings webSettings = trackingWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        trackingWebView.loadUrl(url);
        trackingWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.INVISIBLE);
                trackingWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Offers delete, edit and track for the row at position. Every menu click returns true,
     * including those that stop early with a toast.
     */
    public void showTrackingPopup(View v, final int position) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popup.inflate(R.menu.track_item_popup_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.del_track_number) {
                    final String trackingNumber = getTrackingNumber(position);
                    // Rows with neither tracking key give null here, and the user gets a toast
                    // instead of a confirmation.
                    if (trackingNumber == null) {
                        showToast(resources.getString(R.string.msg_no_tracking_data));
                        return true;
                    }
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setTitle(resources.getString(R.string.str_confirmation));
                    adb.setMessage(resources.getString(R.string.del_track_confirmation));
                    adb.setPositiveButton(resources.getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete request is sent through the parent's runAction. The cast
                            // requires the parent to be an OrderDetailsFragment, and order must be
                            // set.
                            QueryParams params = new QueryParams();
                            params.put("call_function", "set_order_action");
                            params.put("order_id", order.getId_order());
                            params.put("tracking_number", trackingNumber);
                            params.put("action", "del_track");
                            ((OrderDetailsFragment) getParentFragment()).runAction(params);
                        }
                    });
                    adb.setCancelable(true);
                    adb.show();
                } else if (item.getItemId() == R.id.edit_track_number) {
                    final String trackingNumber = getTrackingNumber(position);
                    if (trackingNumber == null) {
                        showToast(resources.getString(R.string.msg_no_tracking_data));
                        return true;
                    }
                    // Opens the same edit dialog used after scanning, pre-filled with this row's
                    // number.
                    showEditTrackingDialog(trackingNumber);
                } else if (item.getItemId() == R.id.track_this_number) {
                    showTrackingDialog(position);
                }
                return true;
            }
        });
        popup.show();
    }

    public void setOrder(OrderModel order) {
        this.order = order;
    }

    /**
     * Like the other status callbacks below, this touches widgets created by
     * showEditTrackingDialog.
     */
    @Override
    public void setStatusOptions(SpinnerItem[] options) {
        statusAdapter = new ItemSpinnerAdapter(getContext(), options);
        statusSpinner.setAdapter(statusAdapter);
    }

    @Override
    public void showStatusLoader() {
        statusLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatusLoader() {
        statusLoader.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(resources.getString(R.string.wg_loading));
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up the order's status code in the loaded options. An index of -1 means it is not among
     * them, so the statuses are requested again instead of selecting anything.
     */
    @Override
    public void selectCurrentStatus() {
        int orderStatusIndex = statusAdapter.indexOfName(order.getStatus_code());
        if (orderStatusIndex == -1) {
            onOrderLoaded.loadOrderStatuses();
        } else {
            statusSpinner.setSelection(orderStatusIndex);
        }
    }

    @Override
    public void showStatusRefresh() {
        statusRefreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatusRefresh() {
        statusRefreshButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void dismissEditDialog() {
        editDialog.dismiss();
        editDialog.dismiss();
    }

    @Override
    public void showToast(String msg) {
        // The isAdded check skips the toast once the fragment is detached, when getActivity can be
        // null.
        if (isAdded()) Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds no rendering of its own, so the spinner shows each Carrier through ArrayAdapter's
     * default text.
     */
    private class TrackingCarrierAdapter extends ArrayAdapter<Carrier> {
        public TrackingCarrierAdapter(Context context, int textViewResourceId, ArrayList<Carrier> objects) {
            super(context, textViewResourceId, objects);
        }
    }

    /**
     * A null barcode becomes an empty input. The status widgets found here are the ones the
     * presenter callbacks update.
     */
    private void showEditTrackingDialog(String barcode) {
        String number = (barcode == null) ? "" : barcode;
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.edit_track_number_dialog,
                        (ViewGroup) getActivity().findViewById(R.id.scanResultLayout));

        trackingNumberInput = (EditText) view.findViewById(R.id.scan_result_number);
        notifyCheckBox = (CheckBox) view.findViewById(R.id.barcode_change_notify);
        statusCheckBox = (CheckBox) view.findViewById(R.id.check_box_status);
        statusSpinner = (Spinner) view.findViewById(R.id.order_statuses_spinner);
        statusLoader = (ProgressBar) view.findViewById(R.id.order_statuses_loader);
        statusRefreshButton = (ImageButton) view.findViewById(R.id.order_statuses_refresh_btn);
        // The spinner stays disabled until the status checkbox is ticked.
        statusSpinner.setEnabled(false);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A missing or empty adapter means statuses have not loaded yet, so a selection
                // triggers loading them. Otherwise the text is greyed out while the checkbox is
                // unchecked, or coloured from the option's value with black as the fallback.
                if (statusAdapter == null || statusAdapter.getCount() == 0 || parent.getAdapter() == null) {
                    onOrderLoaded.loadOrderStatuses();
                } else if (view != null) {
                    if (!statusCheckBox.isChecked()) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
                    } else {
                        SpinnerItem option = (SpinnerItem) parent.getItemAtPosition(position);
                        ((TextView) view).setTextColor(SettingsHelper.getColor(option.getCode(), Color.BLACK));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The presenter is asked to load carriers while the dialog is being built.
        onOrderLoaded.loadCarriers();

        statusRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrderLoaded.loadOrderStatuses();
            }
        });

        // The refresh button starts disabled, matching the unticked checkbox.
        ImageLoader.setImageButtonEnabled(getContext(), false, statusRefreshButton, R.drawable.ic_action_refresh_holo_light);
        statusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-runs the selection listener so the text colour follows the new checkbox
                // state. It then enables or disables the spinner and the refresh button to match.
                AdapterView.OnItemSelectedListener onItemSelectedListener = statusSpinner.getOnItemSelectedListener();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(),
                            statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());
                }
                statusSpinner.setEnabled(isChecked);
                ImageLoader.setImageButtonEnabled(getContext(), isChecked, statusRefreshButton, R.drawable.ic_action_refresh_holo_light);
            }
        });
        trackingNumberInput.setText(number);
        editDialog = new AlertDialog.Builder(getActivity())
                .setTitle(resources.getString(R.string.str_edit_tracking_number))
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.btn_apply), new DialogInterface.OnClickListener() {
                    // Saves only when a status is selected, sending the order id, the typed
                    // number, the status code and both checkbox states. With no selection, Apply
                    // just closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        if (statusSpinner.getSelectedItem() != null)
                            onOrderLoaded.saveTrackingNumber(order.getId_order(),
                                    trackingNumberInput.getText().toString(),
                                    ((SpinnerItem) statusSpinner.getSelectedItem()).getCode(),
                                    notifyCheckBox.isChecked(),
                                    statusCheckBox.isChecked());
                    }
                })
                .setNeutralButton(resources.getString(R.string.btn_scan_barcode), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchBarcodeScanner();
                    }
                })
                .create();

        // Outside taps cancel the dialog, and the keyboard stays hidden when it opens.
        editDialog.show();
        editDialog.setCanceledOnTouchOutside(true);
        editDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reads the row through the adapter rather than trackingArray, and returns null when neither
     * key is present. For example, {"track_number":"A","tracking_number":"B"} yields "B".
     */
    private String getTrackingNumber(int position) {
        JSONObject product = trackingAdapter.getItem(position);
        String trackingNumber = null;
        if (product.has("track_number")) {
            try {
                trackingNumber = product.getString("track_number");
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }
        // "tracking_number" takes precedence over "track_number"
        if (product.has("tracking_number")) {
            try {
                trackingNumber = product.getString("tracking_number");
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }
        return trackingNumber;
    }

    /**
     * Returns null when the key is missing or the row cannot be read; the exception is logged.
     */
    private String getTrackingUrl(int position) {
        try {
            JSONObject product = trackingArray.getJSONObject(position);
            if (product.has("track_url")) {
                return product.getString("track_url");
            }
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

    /**
     * Prefers "carrier_name" and falls back to "title". The result pre-fills the carrier spinner.
     */
    private String getCarrierName(int position) {
        try {
            JSONObject product = trackingArray.getJSONObject(position);
            if (product.has("carrier_name")) {
                return product.getString("carrier_name");
            }
            if (product.has("title")) {
                return product.getString("title");
            }
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

    /**
     * The "date_add" value is passed to CarrierUtils.buildTrackingUrl along with the number.
     */
    private String getTrackingDate(int position) {
        try {
            JSONObject product = trackingArray.getJSONObject(position);
            if (product.has("date_add")) {
                return product.getString("date_add");
            }
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

}
