/*
 * Abstract base fragment for the product add and edit screen. Subclasses supply the layout,
 * initViews and setupToolbarAndData. It implements ProductEditScreen: each screen method only
 * toggles or fills a view, while toolbar clicks, image popup menus, text changes and activity
 * results are passed back to presenter2. Adding an image works in this order: setSaving checks
 * camera and storage permission before takePhoto, and setLoading checks storage before pickImage.
 * Both launch activities with request codes 1 to 4, which onActivityResult maps to presenter
 * calls. The product survives recreation through the retained instance and the saved-state parcel,
 * and the expanded or collapsed state of each section is stored per connection in
 * PreferenceController.
 */
package com.tordabex.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.ProductModel;
import com.tordabex.util.DebugLog;
import com.tordabex.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ProductEditFragment2 extends DetailFragment implements ProductEditScreen {

    /**
     * Restored from the saved state in onCreate, written back in onSaveInstanceState, and replaced
     * by bindItem.
     */
    protected ProductModel product;

    /**
     * This class never assigns it, yet onViewCreated, the destroy path, menus and text changes all
     * call it, so it must be set before the view is created.
     */
    protected ImagePickerListener presenter2;

    public EditText nameEditText;
    private TextView productIdValueView;
    private TextView productIdTitleView;

    /**
     * The row of main images; showLoading2, clearMessage and resetForm guard against its absence,
     * but addImageView does not.
     */
    protected LinearLayout mainImageList;
    private LinearLayout imageList;

    /**
     * Assigned in isImageLoading during onCreateView, so it is null before the view exists.
     */
    public ImageView mainAddImageView;

    private View productContainer;
    private View progressBar2;
    private View mainImageProgress;
    private View imageProgress;

    private MenuItem saveMenuItem;

    /**
     * Every text change in the name field calls presenter2.onRetry while the watcher is attached.
     * onSaveClicked attaches it and onDeleteClicked removes it.
     */
    protected TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            presenter2.onRetry();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance is not recreated on a configuration change, so its fields, product
        // included, carry over; the Bundle restore below covers the case where the process was
        // recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            product = (ProductModel) savedInstanceState.getParcelable("product");
        }

        // Runs before onCreateView, so on first creation none of the view fields found there are
        // set yet.
        initViews();
    }

    protected abstract void initViews();

    protected abstract int getLayoutResId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // rootView, emptyView and toolbar are fields inherited from DetailFragment.
        rootView = inflater.inflate(getLayoutResId(), container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        productContainer = rootView.findViewById(R.id.product_container);
        progressBar2 = rootView.findViewById(R.id.progress_bar);
        mainImageList = (LinearLayout) rootView.findViewById(R.id.imageMainList);
        imageList = (LinearLayout) rootView.findViewById(R.id.imageList);
        imageProgress = rootView.findViewById(R.id.imageProgress);
        mainImageProgress = rootView.findViewById(R.id.imageMainProgress);
        nameEditText = (EditText) rootView.findViewById(R.id.productName);
        productIdTitleView = (TextView) rootView.findViewById(R.id.productIdTitle);
        productIdValueView = (TextView) rootView.findViewById(R.id.productIdValue);

        // Both button bindings look views up in rootView, so they must follow the inflate call.
        bindAddImageButton(rootView.findViewById(R.id.imageAdd));
        isImageLoading();

        // toolbar is set before super.onCreateView runs, and super's return value is ignored in
        // favour of rootView.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // While the app is in two-pane mode the up arrow is not enabled, but the navigation listener below
        // is still attached.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The subclass sets up its toolbar and data before presenter2.onGalleryOpened is called.
        setupToolbarAndData();
        presenter2.onGalleryOpened();
    }

    protected abstract void setupToolbarAndData();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs the visibility check in onHiddenChanged once at attach time, not only on later hide
        // or show changes.
        onHiddenChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !MainApp.getInstance().isTwoPane()) {
            // The container is shown only when the top entry of the host's fragmentStack is one of
            // these two tags. The host must be a OnePaneActivity with a non-empty stack, because
            // get(size() - 1) throws on an empty list. While the app is in two-pane mode, neither branch
            // changes visibility.
            if (((OnePaneActivity)activity).fragmentStack.get(((OnePaneActivity)activity).fragmentStack.size() - 1).equals("productEditFragment") || ((OnePaneActivity)activity).fragmentStack.get(((OnePaneActivity)activity).fragmentStack.size() - 1).equals("productAddFragment")) {
                rootView.findViewById(R.id.product_edit_container).setVisibility(View.VISIBLE);
            }
        } else if (hidden && !MainApp.getInstance().isTwoPane()) {
            // In one-pane mode, hiding the fragment collapses the whole edit container to GONE.
            rootView.findViewById(R.id.product_edit_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Works on the toolbar's own menu instead of the menu it receives. Clearing it first stops
        // a repeated call from adding the items twice.
        Menu toolBarMenu = toolbar.getMenu();
        toolBarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolBarMenu);
        saveMenuItem = toolBarMenu.findItem(R.id.action_save);
        // Save starts disabled until enableSaveButton runs, so enableSaveButton, which has no null
        // check, may only be called after this method.
        saveMenuItem.setEnabled(false);
        saveMenuItem.setVisible(true);

        // Maps the same ids to the same presenter calls as onOptionsItemSelected. Any other id
        // returns false so the click is not consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_save:
                        presenter2.onCameraOpened();
                        return true;
                    case R.id.refresh_list:
                        presenter2.onCancel();
                        return true;
                }
                return false;
            }
        });

        // Sets the same back handler that onViewCreated already attached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                presenter2.onCameraOpened();
                return true;
            case R.id.refresh_list:
                presenter2.onCancel();
                return true;
            // Any other item, the home arrow included, is treated as back and reported as handled.
            default:
                getActivity().onBackPressed();
                return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("ProductEditFragment.onActivityResult: requestCode = " + requestCode
                + ", resultCode = " + resultCode + ", data is null = " + (data == null));

        // A cancelled or failed activity returns here for every request code, so the presenter
        // hears only of successes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 1, 2: photo taken with the camera; 3, 4: image picked from the library
        switch (requestCode) {
            // Codes 1 and 2 come from takePhoto. The camera writes into the URI already given to
            // the presenter, so data is not read. For example, takePhoto(true) uses code 2, which
            // ends in onDone.
            case 1:
                presenter2.onDismiss();
                break;
            case 2:
                presenter2.onDone();
                break;
            // Codes 3 and 4 come from pickImage and carry the picked image's URI. For example,
            // pickImage(false) uses code 3, which reaches onImageRemoved.
            case 3:
                if (data != null) {
                    presenter2.onImageRemoved(data.getData());  // this is image URI
                }
                break;
            case 4:
                if (data != null) {
                    presenter2.onImageSelected(data.getData());  // this is image URI
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // For a retained fragment this runs only when the fragment is really destroyed, not on
        // rotation.
        presenter2.onClear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null product is stored as null and comes back as null in onCreate.
        outState.putParcelable("product", product);
    }

    @Override
    public String getDescription() {
        return nameEditText.getText().toString();
    }

    @Override
    public void setProductId(long id) {
        // Either view may be missing from a subclass layout, so each one is checked on its own.
        if (productIdValueView != null) {
            productIdValueView.setText(String.valueOf(id));
        }
        if (productIdTitleView != null) {
            productIdTitleView.setText(R.string.strcln_product_id);
        }
    }

    /**
     * Resets the id area to the new-product label with an empty value, undoing setProductId.
     */
    @Override
    public void showDialogAgain() {
        if (productIdTitleView != null) {
            productIdTitleView.setText(R.string.new_product);
        }
        if (productIdValueView != null) {
            productIdValueView.setText("");
        }

    }

    /**
     * onReload and clearImages show and hide the product container, and showImagePicker and
     * hideLoading2 do the same for the full-screen progress bar; neither pair checks for null.
     */
    @Override
    public void onReload() {
        productContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearImages() {
        productContainer.setVisibility(View.GONE);
    }

    @Override
    public void showImagePicker() {
        progressBar2.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading2() {
        progressBar2.setVisibility(View.GONE);
    }

    /**
     * showLoading2 and clearMessage show and hide the main image row, and clearMessage also
     * removes every image in it.
     */
    @Override
    public void showLoading2() {
        if (mainImageList != null) {
            mainImageList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearMessage() {
        if (mainImageList != null) {
            mainImageList.setVisibility(View.GONE);
            mainImageList.removeAllViews();
        }
    }

    @Override
    public void showEditor() {
        if (mainImageList != null) {
            mainAddImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void openGallery() {
        if (mainImageList != null) {
            mainAddImageView.setVisibility(View.GONE);
        }
    }

    /**
     * openCamera and showSaveButton show and hide the gallery progress view. They assume the
     * layout contains R.id.imageProgress and throw NullPointerException without it.
     */
    @Override
    public void openCamera() {
        imageProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSaveButton() {
        imageProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the main image spinner, while close hides it again; both skip a layout without it.
     */
    @Override
    public void showMainImageProgress() {
        if (mainImageProgress != null) {
            mainImageProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void close() {
        if (mainImageProgress != null) {
            mainImageProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String errorMessage) {
        nameEditText.setText(errorMessage);
    }

    /**
     * Appends to the main image row, which must exist in the layout.
     */
    @Override
    public void addImageView(View view) {
        mainImageList.addView(view);
    }

    @Override
    public void removeImageView(ImageView view) {
        imageList.addView(view);
    }

    /**
     * Empties the main image row but, unlike clearMessage, leaves its visibility as it is.
     */
    @Override
    public void resetForm() {
        if (mainImageList != null) {
            mainImageList.removeAllViews();
        }
    }

    /**
     * Empties the gallery row; imageList has no null check.
     */
    @Override
    public void onBackPressed2() {
        imageList.removeAllViews();
    }

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public IBinder getWindowToken() {
        return nameEditText.getWindowToken();
    }

    @Override
    public ImageView getPreviewImage() {
        // The preview is a 96 dp square with 4 dp margins on the left and right, both converted to
        // pixels by ImageLoader.dpToPx.
        int size = ImageLoader.dpToPx(96, getActivity2().getResources());
        int margin = ImageLoader.dpToPx(4, getActivity2().getResources());

        ImageView imageView = new ImageView(getActivity2().getApplication());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(layoutParams);
        // setBackground exists from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(ContextCompat.getDrawable(getActivity2().getApplication(), R.drawable.image_border));
        } else {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity2().getApplication(), R.drawable.image_border));
        }

        return imageView;
    }

    /**
     * A null view is ignored. Otherwise a tap opens the add-image menu, where Delete is shown only
     * if deletable is true.
     */
    @Override
    public void setImageView(final ImageView imageView, final boolean deletable) {
        if (imageView == null) {
            return;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu menu = new PopupMenu(getContext(), imageView);
                menu.getMenuInflater().inflate(R.menu.menu_add_image, menu.getMenu());
                menu.getMenu().findItem(R.id.delete).setVisible(deletable);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Library and camera choices pass true, the same flag the main add
                            // button uses, while the secondary add button passes false.
                            case R.id.choose_from_library:
                                presenter2.onCameraPermissionResult(true);
                                break;
                            case R.id.take_photo:
                                presenter2.onStorageResult(true);
                                break;
                            case R.id.delete:
                                // Passes the tapped view so the presenter can tell which image to
                                // delete.
                                presenter2.onImageMenuRequested(view);
                                break;
                        }
                        return true;
                    }
                });
                menu.show();
            }
        });
    }

    /**
     * Replaces the image's click listener with a menu whose only action is Delete, sent to
     * presenter2.onImageTapped with the tapped view.
     */
    @Override
    public void markImageDeleted(final View mainImage) {
        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu menu = new PopupMenu(getContext(), v);
                menu.getMenuInflater().inflate(R.menu.menu_edit_image, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.delete) {
                            presenter2.onImageTapped(v);
                        }
                        return true;
                    }
                });
                menu.show();
            }
        });
    }

    @Override
    public void setSaving(boolean deleteImage) {
        // Zero means no permission is missing, because generated resource ids are never zero.
        int titleResId = 0, messageResId = 0;

        // The checks choose the rationale text. If both permissions are missing, the combined text
        // is used. If only one is missing, its own text is used. If neither is missing, titleResId
        // stays 0 and the camera opens directly.
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            titleResId = R.string.permission_camera_and_storage_title;
            messageResId = R.string.permission_camera_and_storage_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            titleResId = R.string.permission_camera_allow_on_qr_code_title;
            messageResId = R.string.permission_camera_allow_on_capture_image_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            titleResId = R.string.permission_write_external_storage_title;
            messageResId = R.string.permission_write_external_storage_on_image_message;
        }

        if (titleResId == 0) {
            takePhoto(deleteImage);
        } else {
            // Both permissions are requested together even when only one is missing, and the
            // system prompts only for the missing one.
            final String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // The request code is 4 for true and 3 for false, the same numbers pickImage uses for
            // its activity results.
            final int permissionRequestId = (deleteImage) ? 4 : 3;
            // The rationale dialog appears if either permission has its rationale flag set. That
            // flag is false on the first request and after the user chose not to be asked again,
            // so those cases go straight to the system prompt.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(permissions, permissionRequestId, titleResId, messageResId);
            } else {
                requestPermissions(permissions, permissionRequestId);
            }
        }
    }

    /**
     * Checks only storage permission. For example, setLoading(true) without the grant requests
     * code 2, and with the grant calls pickImage(true).
     */
    @Override
    public void setLoading(boolean loading) {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final int permissionRequestId = (loading) ? 2 : 1;
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows the storage rationale dialog, whose agree button requests the same code.
                setTabPosition(permissionRequestId);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestId);
            }
        } else {
            pickImage(loading);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back. Continue forwards the
     * URI and flag to presenter2.onImageAdded, and the negative button only closes it.
     */
    @Override
    public void addImage(final Uri uri, final boolean isResize) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.processing_image)
                .setMessage(R.string.image_larger_allowed_on_server)
                .setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter2.onImageAdded(uri, isResize);
                    }
                })
                .setNegativeButton(R.string.negative_button, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Each call registers the watcher again, so two calls without onDeleteClicked would call
     * onRetry twice per change.
     */
    @Override
    public void onSaveClicked() {
        nameEditText.addTextChangedListener(nameTextWatcher);
    }

    @Override
    public void onDeleteClicked() {
        nameEditText.removeTextChangedListener(nameTextWatcher);
    }

    /**
     * Finds the gallery view whose tag equals data and removes its click listener, doing nothing
     * if no view matches.
     */
    @Override
    public void showData(Object data) {
        View view = imageList.findViewWithTag(data);
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    @Override
    public void enableSaveButton() {
        saveMenuItem.setEnabled(true);
    }

    @Override
    public void disableSaveButton() {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
        }
    }

    /**
     * Any item that is not a ProductModel throws ClassCastException.
     */
    @Override
    public void bindItem(Object item) {
        product = (ProductModel) item;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The secondary add button opens the menu with isResize false.
     */
    private void bindAddImageButton(View imageAdd) {
        imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddImageMenu(imageAdd, false);
            }
        });
    }

    /**
     * Looks up and wires the main add button with isResize true, and must run after rootView is
     * inflated.
     */
    private void isImageLoading() {
        mainAddImageView = (ImageView) rootView.findViewById(R.id.imageMainAdd);
        mainAddImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddImageMenu(mainAddImageView, true);
            }
        });
    }

    /**
     * Shared by both add buttons. Unlike setImageView, it leaves the Delete item's visibility as
     * the menu defines it.
     */
    private void showAddImageMenu(final View imageAdd, final boolean isResize) {
        PopupMenu menu = new PopupMenu(getContext(), imageAdd);
        menu.getMenuInflater().inflate(R.menu.menu_add_image, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.choose_from_library:
                        presenter2.onCameraPermissionResult(isResize);
                        break;
                    case R.id.take_photo:
                        presenter2.onStorageResult(isResize);
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    protected void toggleSection(String sectionName, final View sectionLayout, int sectionTitleViewId, int expandViewId) {
        // Saved visibility is applied first, so the arrow below matches the restored state.
        restoreSectionVisibility(sectionName, sectionLayout);
        final ImageView expandImageView = (ImageView) rootView.findViewById(expandViewId);
        // If the arrow or the section is missing, the header is left without a click handler. A
        // missing header view instead fails later in bindSectionToggle.
        if (expandImageView == null || sectionLayout == null) {
            return;
        }
        expandImageView.setImageResource(sectionLayout.getVisibility() == View.VISIBLE ?
                R.drawable.ic_collapse_grey600 : R.drawable.ic_expand_grey600);

        View sectionHeaderView = rootView.findViewById(sectionTitleViewId);
        bindSectionToggle(sectionHeaderView, sectionLayout, expandImageView, sectionName);
    }

    private void restoreSectionVisibility(String sectionName, final View sectionLayout) {
        // With no current connection nothing is restored, and the section keeps its layout
        // visibility.
        if (sectionLayout == null || MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }

        // The key joins section name and connection id, so section "prices" on connection 7 uses
        // key "prices_7", and each connection remembers its own state.
        String key = sectionName + "_" + MainApp.getInstance().getCurrentConnection().getId();
        PreferenceController pref = PreferenceController.getInstance();
        // A missing key leaves the layout's own visibility as the default.
        if (pref.contains(key)) {
            boolean isVisible = pref.getBoolean(key);
            sectionLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void bindSectionToggle(View sectionHeaderView,
                                   final View sectionLayout,
                                   final ImageView expandViewId,
                                   final String sectionName) {
        // Each click flips visibility and the arrow icon together and saves the new state under
        // the connection that is current at click time.
        sectionHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PreferenceController pref = PreferenceController.getInstance();
                if (sectionLayout.getVisibility() == View.VISIBLE) {
                    sectionLayout.setVisibility(View.GONE);
                    expandViewId.setImageResource(R.drawable.ic_expand_grey600);

                    pref.putBoolean(sectionName + "_" + MainApp.getInstance().getCurrentConnection().getId(), false);
                } else {
                    sectionLayout.setVisibility(View.VISIBLE);
                    expandViewId.setImageResource(R.drawable.ic_collapse_grey600);

                    pref.putBoolean(sectionName + "_" + MainApp.getInstance().getCurrentConnection().getId(), true);
                }
            }
        });
    }

    /**
     * For subclasses. Agree sends the given permissions and request code to the system prompt, and
     * Disagree only closes the dialog.
     */
    protected void showPermissionDialog(int titleResId,
                                        int messageResId,
                                        final String[] permissions,
                                        final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    //region  INTERNAL METHODS
    private void showPermissionRationale(final String[] permissions,
                                         final int requestCode,
                                         final int titleResId,
                                         int messageResId) {
        // Agree requests the permissions with the same code setSaving chose, 3 or 4, and Disagree
        // only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    /**
     * Despite its name, this shows the storage rationale dialog and requests storage permission
     * with code 1 or 2 from setLoading.
     */
    private void setTabPosition(final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_write_external_storage_title)
                .setMessage(R.string.permission_write_external_storage_on_image_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    protected void pickImage(boolean loading) {
        // A chooser over ACTION_GET_CONTENT for any image type. The picked URI comes back in
        // onActivityResult with code 4 for true or 3 for false.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        final int requestId = (loading) ? 4 : 3;
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), requestId);
    }

    protected void takePhoto(boolean loading) {
        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The destination entry is created first, and the presenter gets its URI before the camera
        // starts, because onActivityResult reads no URI for codes 1 and 2.
        Uri uri = getSku();
        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        presenter2.onImageCaptureResult(uri);
        // The request code is 2 for true and 1 for false, and onActivityResult maps these to
        // onDone and onDismiss.
        final int requestCode = (loading) ? 2 : 1;
        startActivityForResult(imageIntent, requestCode);
    }

    private Uri getSku() {
        // The title follows the yyyyMMdd_HHmmss pattern plus ".jpg", in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = simpleDateFormat.format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        // Inserts an image row into external media and returns its content URI, or null if the
        // insert fails.
        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    //endregion
}
