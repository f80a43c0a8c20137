/*
 * Base screen for editing a product: it shows the values the presenter pushes in, handles the
 * toolbar's save and refresh items, and starts barcode scans, camera captures and gallery picks
 * for the presenter. Each flow carries an integer request code through the permission and
 * activity-result callbacks. For permissions, 6, 7 and 9 are barcode scans, 1 and 2 ask for
 * storage, and 3 and 4 ask for camera plus storage. For launched activities, 1 and 2 are camera
 * captures and 3 and 4 are gallery picks. In each pair the higher code marks the alternate
 * variant. A granted permission result re-enters the matching launcher, and finished captures and
 * picks are handed to the presenter cast to ProductEditPresenter2. Upload progress lives in a
 * Snackbar built on first use, so its views exist only after showUploadProgress has run.
 */
package com.tordabex.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.views.CollapseContainer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract. The subclass's layout must contain every id bound below, and the inherited presenter
 * must be a ProductEditPresenter2 for the casts in this class to succeed.
 */
public abstract class MyBaseEditFragment  extends DetailFragment implements ProductEditView {
    protected @BindView(R.id.ean13_or_jan)
    TextView mEan13OrJan;
    protected @BindView(R.id.isbn)
    TextView mIsbn;
    protected @BindView(R.id.upc)
    TextView mUpc;
    protected @BindView(R.id.enable_product)
    SwitchCompat mEnableProduct;
    protected @BindView(R.id.productName)
    TextView mProductName;
    protected @BindView(R.id.quantity)
    TextView mQuantity;
    protected @BindView(R.id.price)
    TextView mPrice;
    protected @BindView(R.id.languages_spinner)
    Spinner mLanguagesSpinner;
    protected @BindView(R.id.productQuantityContainer)
    CollapseContainer mProductQuantityContainer;
    protected @BindView(R.id.productQuantityRow)
    TableRow mProductQuantityRow;
    protected @BindView(R.id.minimumQuantityRow)
    TableRow mMinimumQuantityRow;
    protected @BindView(R.id.availabilityDateRow)
    TableRow mAvailabilityDateRow;
    protected @BindView(R.id.behaviorWhenOutOfStockRaw)
    TableRow mBehaviorWhenOutOfStockRaw;
    protected @BindView(R.id.imageProgress)
    View mAddImageProgressBar;
    protected @BindView(R.id.images_list) LinearLayout mImagesList;
    /**
     * These upload views are looked up in the layout inflated by showUploadProgress rather than
     * bound by id. They stay null until that method first runs, so setUploadMax, setUploadProgress
     * and hideUploadProgress depend on it having been called.
     */
    TextView startCountView;
    TextView finishCountView;
    ProgressBar uploadProgress;
    View uploadCountContainer, finishedView;
    /**
     * Assigned in onCreateOptionsMenu; setSaveEnabled relies on that having happened first.
     */
    MenuItem saveMenuItem;
    /**
     * Built once by showUploadProgress and reused for every later upload.
     */
    Snackbar snackbar;
    /**
     * Created by the first showLanguages call and kept for the life of the fragment.
     */
    private ArrayAdapter languagesAdapter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Menu toolbarMenu = toolbar.getMenu();
        // Clearing first keeps repeated calls from stacking duplicate items.
        toolbarMenu.clear();
        inflater.inflate(R.menu.details_menu, toolbarMenu);
        saveMenuItem = toolbarMenu.findItem(R.id.action_save);
        saveMenuItem.setEnabled(false);
        saveMenuItem.setVisible(true);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_save:
                        // Saving needs a non-empty product name. With an empty field, only a toast
                        // appears and the presenter is not told.
                        if (!MyBaseEditFragment.this.mProductName.getText().toString().isEmpty()) {
                            ((ProductEditPresenter2) presenter).onSaveClicked();
                        } else {
                            showToast(getResources().getString(R.string.product_name_cannot_be_empty));
                        }
                        // Returning true marks the click as handled by this listener.
                        return true;
                    case R.id.refresh_list:
                        presenter.load();
                        return true;
                    default:
                        break;
                }
                // Any other item is left unhandled.
                return false;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mLanguagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((ProductEditPresenter2) presenter).onImageCountChanged(mLanguagesSpinner.getSelectedItemPosition());
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }


    @OnClick
    protected void scanIsbn() {
        // 7 is the request code for the ISBN field; it is used again if the camera permission has
        // to be asked for first.
        scanBarcode(7);
    }

    @OnClick
    protected void scanEan13OrJan() {
        // 9 is the request code for the EAN-13/JAN field.
        scanBarcode(9);
    }

    @OnClick
    protected void scanUpc() {
        // 6 is the request code for the UPC field.
        scanBarcode(6);
    }

    @Override
    public void showIsbn(String value) {
        mIsbn.setText(value);
    }

    @Override
    public void showEan13OrJan(String value) {
        mEan13OrJan.setText(value);
    }

    @Override
    public void showUpc(String value) {
        mUpc.setText(value);
    }

    @Override
    public void showProductName(String value) { mProductName.setText(value); }

    @Override
    public void showQuantity(String value) { mQuantity.setText(value); }

    @Override
    public void showPrice(String value) { mPrice.setText(value); }

    @Override
    public void showLanguages(List<ValueText> items) {
        // Show Languages if More than one items
        mLanguagesSpinner.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        // Only the first call builds the adapter. Later calls just notify it, so the adapter keeps
        // the list from the first call, and later changes appear only if they were made to that
        // same list object.
        if (languagesAdapter == null) {
            languagesAdapter = new LanguageAdapter(items);
            // The closed spinner and its dropdown use different row layouts.
            languagesAdapter.setDropDownViewResource(R.layout.item_spinner_language_checked);
            mLanguagesSpinner.setAdapter(languagesAdapter);
        } else {
            languagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void bindImageMenu(ImageView imageView) {
        // Tapping an image opens a popup. Its delete item asks the presenter to remove the tapped
        // view, and every item counts as handled.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), imageView);
                popupMenu.getMenuInflater().inflate(R.menu.menu_edit_image, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.delete) {
                            ((ProductEditPresenter2) presenter).removeImageView(v);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    @Override
    public void addImageView(ImageView viewById) {
        mImagesList.addView(viewById);
    }

    @Override
    public void setUploadMax(int max) {
        // For example, a max of 5 shows 5 as the total and sets the bar's range to 0–5.
        startCountView.setText(String.valueOf(max));
        uploadProgress.setMax(max);
    }

    @Override
    public void setUploadProgress(int progress) {
        // With a max of 5, a progress of 3 shows 3 and fills the bar to 60%.
        finishCountView.setText(String.valueOf(progress));
        uploadProgress.setProgress(progress);
    }

    @Override
    public IBinder getWindowToken() {
        return rootView.getWindowToken();
    }

    @Override
    public void confirmSave() {
        // Only the positive button saves. The negative button just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.product_saving_confirmation_title)
                .setMessage(R.string.product_saving_confirmation_message)
                .setPositiveButton(R.string.btn_save, (dialog, which) -> {
                    ((ProductEditPresenter2) presenter).saveProduct();
                })
                .setNegativeButton(R.string.negative_button, null)
                .show();
    }

    @Override
    public void showUploadProgress() {
        // The first call builds the Snackbar and its custom layout. Later calls reuse it and only
        // undo what hideUploadProgress hid.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_LONG);
            // 10,000,000 ms is about 2.8 hours, so the Snackbar stays up until hideUploadProgress
            // dismisses it.
            snackbar.setDuration(10000000);
            Snackbar.SnackbarLayout snackbarLayout =( Snackbar.SnackbarLayout)snackbar.getView();
            snackbarLayout.setBackgroundResource(R.color.white);
            TextView textView = (TextView)snackbarLayout.findViewById(R.id.snackbar_text);
            // The built-in message view is hidden so that only the custom progress layout shows.
            textView.setVisibility(View.INVISIBLE);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.progress_upload_files, null);
            startCountView = (TextView) view.findViewById(R.id.count_file_start_upload);
            finishCountView= (TextView) view.findViewById(R.id.count_file_finish_upload);
            uploadProgress = (ProgressBar)view.findViewById(R.id.progress);
            uploadProgress.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
            finishedView = view.findViewById(R.id.finished);
            uploadCountContainer = view.findViewById(R.id.container_upload_count);
            // Index 0 places the progress layout ahead of the Snackbar's own children.
            snackbarLayout.addView(view, 0);
        } else {
            uploadProgress.setVisibility(View.VISIBLE);
            finishedView.setVisibility(View.GONE);
            uploadCountContainer.setVisibility(View.VISIBLE);
        }
        // Showing and padding happen only when the Snackbar is not already on screen, so repeated
        // calls don't restart it.
        if (!snackbar.isShown()) {
            snackbar.show();
            // 60 dp in pixels; at density 2.0 this is 120 px of bottom padding, so the Snackbar
            // doesn't cover the end of the content.
            int pxHeight = (int) (60*getContext().getResources().getDisplayMetrics().density);
            rootView.findViewById(R.id.main_container).setPadding(0, 0, 0, pxHeight);
        }
    }

    @Override
    public void hideUploadProgress() {
        // The finished state shows at once, and the reset waits 2000 ms so it stays visible for
        // that time.
        uploadProgress.setVisibility(View.GONE);
        finishedView.setVisibility(View.VISIBLE);
        uploadCountContainer.setVisibility(View.GONE);
        // A Handler created without a Looper binds to the calling thread's Looper, so this method
        // has to run on a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Counters and bar go back to zero so the next showUploadProgress starts clean.
                finishCountView.setText(String.valueOf(0));
                startCountView.setText(String.valueOf(0));
                uploadProgress.setProgress(0);
                snackbar.dismiss();
                // Removes the padding that showUploadProgress added.
                rootView.findViewById(R.id.main_container).setPadding(0, 0, 0, 0);
            }
        }, 2000);
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        saveMenuItem.setEnabled(enabled);
    }

    /**
     * The same request code is used for the permission request and for the scanner launch. After a
     * grant, onRequestPermissionsResult calls back into this method, which then finds the
     * permission held and opens the scanner.
     */
    public void scanBarcode(final int requestCode) {
        if(ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // After the rationale, the permission is requested with the field's request code.
                showCameraRationale(requestCode);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        requestCode);
            }
        } else {
            Intent intent = new Intent(getContext().getApplicationContext(), SimpleBarcodeScannerActivity.class );
            startActivityForResult(intent, requestCode);
        }
    }

    private void showCameraRationale(final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_camera_allow_on_qr_code_title)
                .setMessage(R.string.permission_camera_allow_on_barcode_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    @Override
    public void requestCaptureImagePermissions(final boolean alternate) {
        // Zero means no permission is missing, so no rationale text is needed.
        int permissionTitle = 0;
        int permissionMessage = 0;
        // Checks run with both permissions missing first, then camera alone, then storage alone,
        // so the text covers exactly what is missing.
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionTitle = R.string.permission_camera_and_storage_title;
            permissionMessage = R.string.permission_camera_and_storage_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionTitle = R.string.permission_camera_allow_on_qr_code_title;
            permissionMessage = R.string.permission_camera_allow_on_capture_image_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionTitle = R.string.permission_write_external_storage_title;
            permissionMessage = R.string.permission_write_external_storage_on_image_message;
        }
        // Both permissions are requested even when only one is missing, which keeps the results in
        // camera-then-storage order.
        final String permission[] = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions are already held, so the camera opens directly.
        if (permissionTitle == 0) {
            setRefreshing(alternate);
        } else {
            // 3 is the normal request and 4 the alternate; onRequestPermissionsResult maps each
            // back to a camera launch.
            final int permissionCode = !alternate ? 3 : 4;
            // The rationale is shown if either permission calls for it.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(permission, permissionCode, permissionTitle, permissionMessage);
            } else {
                requestPermissions(permission, permissionCode);
            }
        }
    }

    @Override
    public void requestStoragePermissions(final boolean alternate) {
        if(ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            // 1 is the normal request and 2 the alternate; a grant leads back to setLoading with
            // the same flag.
            int code = !alternate ? 1 : 2;
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showStoragePermissionRationale(code);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Storage is already granted, so the gallery picker opens right away.
            setLoading(alternate);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array, as a cancelled request produces, or a denial of the first
        // permission ends here with no action.
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setLoading(false);
                    break;
                case 2:
                    setLoading(true);
                    break;
                case 3:
                    // Index 1 is storage, because the array was built as camera then storage, so
                    // the capture starts only when both are granted.
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        setRefreshing(false);
                    }
                    break;
                case 4:
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        setRefreshing(true);
                    }
                    break;
                case 6:
                case 7:
                case 9:
                    // Running the scan again now finds the camera granted and launches the scanner
                    // with the field's code.
                    scanBarcode(requestCode);
                    break;
            }
        }
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, pick or scan returns here without telling the presenter.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Codes 1 and 2 are the camera capture from setRefreshing, normal and alternate. The image
        // is written to the URI already given to the presenter, so no intent data is needed.
        if (requestCode == 1 || requestCode == 2) {
            // Camera capture finished; the output uri was handed to the presenter beforehand
            ((ProductEditPresenter2) presenter).refreshImage();
        } else if ((requestCode == 3 || requestCode == 4) && data != null) {
            ((ProductEditPresenter2) presenter).addImageUri(data.getData());
        }
    }

    private void setLoading(boolean alternate) {
        // Opens a chooser for any image type with code 3 or 4. onActivityResult passes the
        // returned data URI to addImageUri. These activity codes are separate from the permission
        // codes 3 and 4, which arrive in a different callback.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(photoPickerIntent, getString(R.string.select_image)),
                !alternate ? 3 : 4);
    }

    private void showStoragePermissionRationale(final int code) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_write_external_storage_title)
                .setMessage(R.string.permission_write_external_storage_on_image_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                code);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    private void setRefreshing(boolean alternate) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output URI is made and given to the presenter before launch because the camera
        // writes to it. On return, refreshImage works from that URI rather than from the result
        // intent.
        Uri uri = showEmpty2();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((ProductEditPresenter2) presenter).setImageUri(uri);
        // 1 is the normal capture and 2 the alternate; onActivityResult handles both the same way.
        startActivityForResult(intent, !alternate ? 1 : 2);
    }

    private void showPermissionRationale(final String[] permissions, final int code, int title, int message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(
                                permissions,
                                code);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }


    /**
     * Inserts a new image row into external MediaStore, titled with a yyyyMMdd_HHmmss timestamp
     * plus ".jpg", and returns its content URI for the camera to write into.
     */
    private Uri showEmpty2() {
        // The timestamp uses the device's default locale and has one-second resolution.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);
        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public void hideAddImageProgress() {
        mAddImageProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showAddImageProgress() {
        mAddImageProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Marks whichever position the spinner currently has selected, reading it live on each call.
     * Labels come from each ValueText's text.
     */
    public static class SelectableValueAdapter extends SelectionSpinnerAdapter<ValueText> {

        private List<ValueText> items;
        private Spinner spinner;

        public SelectableValueAdapter(List<ValueText> items, Spinner spinner) {
            super(items);
            this.items = items;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getLabel(int position) {
            return items.get(position).getText();
        }
    }

    /**
     * Built on the application instance from MainApp, so it can be created without an Activity
     * context. Closed-spinner rows show each ValueText's text.
     */
    public static class LanguageAdapter extends ArrayAdapter<ValueText> {

        private List<ValueText> languages;

        public LanguageAdapter(List<ValueText> languages) {
            super(MainApp.getInstance(), R.layout.item_spinner_languages, languages);
            this.languages = languages;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only a missing one is inflated, with no parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_languages, null);
            }
            // The row layout has to contain a view with this id for the lookup to succeed.
            final TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.text);
            title.setText(languages.get(position).getText());
            return convertView;
        }
    }
}
