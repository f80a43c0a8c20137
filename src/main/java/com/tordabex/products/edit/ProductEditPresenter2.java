/*
 * Drives the product edit screen: it loads a product, or the data for a new one, through
 * ProductLoadTask, saves it through ProductSaveTask and manages images the user adds. An added
 * image is read as a bitmap, handed to the ImageSaver for compression, and on its callback shown
 * as a 100dp thumbnail tagged with its ImageItem and recorded in the product's added images. On
 * save those images go to the FileUploader once the product has a positive id: at once for an
 * existing product, or after the server returns product_id for a new one. Upload callbacks count
 * reported and finished files to drive the progress bar.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.edit.model.Product;
import com.tordabex.products.edit.model.ProductData;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.ImageLoader;
import com.cyrilor.util.KeyboardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public abstract class ProductEditPresenter2 extends DetailPresenter implements ImageSaver.Callback, FileUploader.Callback
{
    private ProductEditView productView;
    protected ProductData productModel;
    protected Product product;
    private ImageSaver imageCompressor;
    private FileUploader imageUploader;
    // для расчета соотношения загруженных файлов
    protected int addedCount = 0;
    /**
     * Both counters return to zero together when uploadedCount catches up with addedCount, so the
     * next batch counts from zero.
     */
    protected int uploadedCount = 0;
    // Id for the next added image
    private int nextAddedImageId = 0;
    // Картинка, добавленная пользователем
    private Uri imageUri;
    // Observes product editing
    protected Product.ChangeListener productListener = new Product.ChangeListener() {
        @Override
        public void onChanged() {
            // activate save button
            productView.setSaveEnabled(true);
        }
    };

    // Authorization required
    protected boolean requiresLogin = false;

    /**
     * v must also be a ProductEditView or the cast throws ClassCastException; this constructor
     * leaves product and productModel unset, so they must be assigned before load, save or image
     * calls use them.
     */
    public ProductEditPresenter2(DetailView v)
    {
        super(v);
        productView = (ProductEditView)v;
        imageCompressor = new ImageCompressorImpl();
        imageUploader = new ProductImageDeleter();
    }

    /*********************************** Image handler methods  ***********************************/

    public void setImageUri(Uri uri) {
        imageUri = uri;
    }

    /**
     * Ids of 0 or more are taken as server image ids and queued for deletion; other views are
     * looked up through the ImageItem tag set in onImageSaved, and the first added image with the
     * same sequence id is dropped. Either way the view is only hidden, not removed from its
     * parent.
     */
    public void removeImageView(View view)
    {
        // Data to remove
        if (view.getId() > -1)
        {
            product.setDeletedImages(String.valueOf(view.getId()));
        }
        else
        {
            ImageItem item = (ImageItem) view.getTag();
            if (item != null) {
                for (ImageItem i : product.getAddedImages()) {
                    if (i.getId() == item.getId()) {
                        product.removeAddedImage(i);
                        break;
                    }
                }
            }
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Re-runs compression for the uri stored by setImageUri with the progress indicator shown;
     * does nothing if no uri was set.
     */
    public void refreshImage() {
        addCurrentImage(false);
    }

    private void addCurrentImage(boolean isNewImage) {
        if (imageUri == null)
            return;

        compressImage(imageUri, isNewImage);
    }

    public void addImageUri(Uri uri) {
        compressImage(uri, false);
    }

    /**
     * getBitmap decodes the full image on the calling thread. If it throws, the error is only
     * logged, no callback fires, and nextAddedImageId is not advanced because the increment sits
     * after that call.
     */
    public void compressImage(Uri uri, boolean isNewImage) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(), uri);
            // Each new ImageItem gets the next id in sequence, giving 0, 1, 2,
            // and so on.
            imageCompressor.saveImage(bitmap, uri, product.getId(), nextAddedImageId++,
                    productModel.getMaxFileUploadInBytes(), isNewImage, this);
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
    }

    /*
        Current image saved callback
     */

    @Override
    public void onSaveStarted(boolean isNew) {
        if (!isNew)
            productView.showAddImageProgress();
    }

    @Override
    public void onImageSaved(ImageItem image, boolean isNew) {
        // Mirrors onSaveStarted: progress is hidden only when it was shown.
        if (!isNew)
            productView.hideAddImageProgress();

        // Image could not be stored
        if (image == null)
            return;

        // The tag carries the ImageItem so removeImageView can find the matching added image
        // later, and setAddedImage queues it for uploadAddedImages.
        ImageView imageView = createImageView();
        imageView.setImageBitmap(loadBitmap(image.getUri()));
        imageView.setTag(image);
        productView.bindImageMenu(imageView);
        productView.addImageView(imageView);
        product.setAddedImage(image);
    }

    /*
        Convert image uri into the bitmap
     */

    private Bitmap loadBitmap(Uri uri)
    {
        // Decodes in two passes: a bounds-only decode reads width and height without allocating
        // pixels, then the uri is opened again, since the first stream has been consumed, and
        // decoded with the sample size from calculateSampleSize. A missing file at either open
        // returns null.
        InputStream in;
        try {
            in = productView.getHostActivity().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            timber.log.Timber.e(e);
            return null;
        }

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        closeStream(in);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        try {
            in = productView.getHostActivity().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            closeStream(in);
            return bitmap;
        } catch (FileNotFoundException e) {
            timber.log.Timber.e(e);
            return null;
        }
    }

    private void closeStream(InputStream in)
    {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
    }

    private int calculateSampleSize(BitmapFactory.Options options)
    {
        // 100dp thumbnail width in pixels
        DisplayMetrics metrics = productView.getHostActivity().getResources().getDisplayMetrics();
        // 100dp measured with the horizontal physical dpi: at an xdpi of 320 this is round(100 ×
        // 320 / 160) = 200 pixels.
        int requiredWidth = Math.round(100f * metrics.xdpi / 160f);

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size doubles while both halved dimensions divided by it stay above
        // requiredWidth. For a 4000×3000 image and 200 pixels, the halves are 2000 and 1500; at 8,
        // 1500 / 8 = 187 is no longer above 200, so the result is 8 and the thumbnail decodes at
        // 500×375. Images not larger than requiredWidth on either side keep 1.
        if (height > requiredWidth || width > requiredWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredWidth && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /*
        Create square layout preview for image thumbnail
     */

    private ImageView createImageView()
    {
        // A 100dp square with 4dp on the left and right, the same width calculateSampleSize aims
        // for.
        int imgSize = ImageLoader.dpToPx(100, productView.getHostActivity().getResources());
        int margin = ImageLoader.dpToPx(4, productView.getHostActivity().getResources());
        ImageView imageView = new ImageView(productView.getHostActivity().getApplication());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgSize, imgSize);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);

        // Add border around the image view
        if (Build.VERSION.SDK_INT >= 16)
        {
            // setBackground exists only from API 16, so older devices set the same border drawable
            // through setBackgroundDrawable.
            imageView.setBackground(ContextCompat.getDrawable(productView.getHostActivity().getApplication(), R.drawable.image_border));
        }
        else
        {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(productView.getHostActivity().getApplication(), R.drawable.image_border));
        }

        return imageView;
    }

    /*  ---------------------------- send data to server ---------------------------------------  */

    @Override
    public void load()
    {
        QueryParams params = new QueryParams();

        // Load current or create a new product
        if (product.getId() > 0) {
            // A positive id means an existing product to fetch; 0 or less asks the server for the
            // data needed to create one.
            params.put("call_function", "get_product_to_edit");
            params.put("product_id", String.valueOf(product.getId()));
        } else {
            params.put("call_function", "get_data_for_new_product");
        }

        // The task is kept in the inherited task field and gets productListener to reattach once
        // the loaded data is applied.
        task = new ProductLoadTask(productView, productModel, productListener, this);
        task.execute(params);
    }

    /**
     * Update product
     */
    public void saveProduct()
    {
        String method = product.getId() > 0 ? "update_product" : "add_product";
        QueryParams params = new QueryParams();
        params.put("call_function", method);
        params.put("product", product.parseToJson().toString());

        // Update product
        ProductSaveTask updateTask = new ProductSaveTask(productView, new SavedIdListener() {
            @Override
            public void onProductIdSaved(String id) {
                // Runs only after a successful save whose response holds product_id;
                // Integer.valueOf throws NumberFormatException on a non-numeric id, otherwise the
                // added images are uploaded under the new id.
                product.setId(Integer.valueOf(id));
                uploadAddedImages();
            }
        });

        // An existing product already has its id, so uploads start before the save request is sent
        // and run alongside it; a new product waits for onProductIdSaved.
        if (product.getId() > 0) {
            // Try to upload added images
            uploadAddedImages();
        }

        updateTask.execute(params);
    }

    /**
     * Upload images
     */

    private void uploadAddedImages()
    {
        if (product.getAddedImages().isEmpty())
            return;

        imageUploader.uploadImages(productView.getHostActivity(), product.getId(), product.getAddedImages(), this);
    }

    /*
        Image upload callback
     */


    @Override
    public void onImageUploaded(final ImageItem image) {
        // Each reported image raises addedCount and the progress maximum by one, so the maximum
        // grows as uploads are reported rather than being set up front.
        addedCount++;
        productView.showUploadProgress();
        productView.setUploadMax(addedCount);
    }

    /*
        Image uploaded callback
     */

    @Override
    public void onImageFileUploaded(ImageItem image, File file)
    {
        // The increment runs on the calling thread while the view update is posted through
        // runOnUiThread, so this callback can arrive off the UI thread. With three images all
        // reported first, progress goes 1, 2, 3, and at 3 the bar hides and both counters reset.
        uploadedCount++;
        productView.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                productView.setUploadProgress(uploadedCount);
                if (uploadedCount == addedCount) {
                    productView.hideUploadProgress();
                    uploadedCount = 0;
                    addedCount = 0;
                }
            }
        });
    }

    public void onSaveClicked()
    {
        KeyboardUtils.hideKeyboard(productView.getHostActivity(), productView.getWindowToken());
        // Saving goes ahead unless login is required and the current connection id is -1; then the
        // view is asked to confirm first.
        if (!requiresLogin || MainApp.getInstance().getCurrentConnection().id != -1)
        {
            saveProduct();
        }
        else
        {
            productView.confirmSave();
        }
    }

    /**
     * This method is called when a product data is loaded.
     * Here you put code for additional data processing.
     */
    abstract public void onProductLoaded();

    abstract public void onImageCountChanged(int count);


    /*
        Interface for sending product id to the presenter
     */
    interface SavedIdListener
    {
        void onProductIdSaved(String id);
    }

    /*
        Loads product data in background
     */

    protected static class ProductLoadTask extends AsyncTask<QueryParams, Void, ServerSelection>
    {
        /**
         * product is taken from the model when the task is built, so handleResult toggles the
         * listener on that object.
         */
        public Product product;
        private ProductEditView view;
        private ProductData productModel;
        private Product.ChangeListener listener;
        private ProductEditPresenter2 presenter;

        public ProductLoadTask(ProductEditView view,
                               ProductData model,
                               Product.ChangeListener listener,
                               ProductEditPresenter2 presenter)
        {
            this.view = view;
            this.productModel = model;
            this.product = productModel.getProduct();
            this.listener = listener;
            this.presenter = presenter;
        }

        protected void onPreExecute()
        {
            this.view.showLoading();
        }

        protected ServerSelection doInBackground(QueryParams... params)
        {
            return fetchInBackground(params);
        }

        protected ServerSelection fetchInBackground(QueryParams... params)
        {
            ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            return connection.execute();
        }

        protected void onPostExecute(ServerSelection response) {
            handleResult(response);
        }

        protected void handleResult(ServerSelection result)
        {
            view.hideLoading();
            // The change listener is detached before the response is applied and reattached only
            // after parseData, so filling the form cannot reach productListener and enable saving;
            // on the error paths it stays detached.
            product.setChangeListener(null);

            // Connection error
            if (result == null)
            {
                view.showEmpty();
                return;
            }

            // Server error
            if (result.hasError()) {
                view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                view.showEmpty();
                return;
            }

            // Data not found
            if (result.json == null) {
                view.showEmpty();
                return;
            }

            // Empty product
            String errorText = null;
            try {
                // When key "0" is absent or not a string-convertible value, getString throws
                // JSONException; it is logged and errorText stays null, which leads to the parse
                // branch.
                errorText = result.json.getString("0");
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }

            if (errorText != null && errorText.equals("product_not_assigned_to_shop")) {
                view.showSnackbar(view.getHostActivity().getString(R.string.msg_error_product_not_assigned));
                view.showEmpty();
            }
            else
            {
                productModel.parseData(result.json);
                presenter.onProductLoaded();
                product.setChangeListener(listener);
            }

            // Reached after both the not-assigned and the parsed branch, but not after the early
            // returns above.
            view.showProductId();
        }
    }

    /*
        Saves product data in background
     */

    protected static class ProductSaveTask extends AsyncTask<QueryParams, Void, ServerSelection>
    {
        private ProductEditView view;
        private SavedIdListener listener;

        public ProductSaveTask(ProductEditView view, SavedIdListener listener)
        {
            this.view = view;
            this.listener = listener;
        }

        protected void onPreExecute()
        {
            view.showLoading();
            // Save stays disabled until a failure response with an "error" key re-enables it;
            // other outcomes leave it off until productListener fires on a later edit.
            view.setSaveEnabled(false);
        }

        protected ServerSelection doInBackground(QueryParams... params)
        {
            return saveInBackground(params);
        }

        protected ServerSelection saveInBackground(QueryParams... params)
        {
            ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            // Unlike the load task, retry is disabled and the request goes out as POST, carrying
            // the product JSON built in saveProduct.
            connection.disableRetry();
            connection.setRequestMethod("POST");

            return connection.execute();
        }

        protected void onPostExecute(ServerSelection response) {
            handleResult(response);
        }

        protected void handleResult(ServerSelection result)
        {
            view.hideLoading();

            if (result == null || result.json == null) {
                view.showToast(view.getHostActivity().getResources().getString(R.string.err_operation_error));
                return;
            }

            // optBoolean yields false when success is missing, so such responses take the error
            // branch.
            if (result.json.optBoolean("success"))
            {
                view.showToast(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));

                // Without product_id in the response, onProductIdSaved is not called, so no
                // uploads start from here.
                if (result != null && result.json.has("product_id")) {
                    listener.onProductIdSaved(result.json.optString("product_id"));
                    view.showProductId();
                }
            }
            else
            {
                if (result.json.has("error")) {
                    String error = result.json.optString("error");
                    // An empty error string shows no toast but save is still re-enabled.
                    if (!error.isEmpty())
                        view.showToast(error);

                    view.setSaveEnabled(true);
                }
            }
        }
    }




}
